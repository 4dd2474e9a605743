/*
 * One task's dispatch record, created per task by DispatchDataStream and filled in as the task
 * moves along. The filter chain marks filterResultVO, and the stream reads it to decide whether to
 * route. A rejected send sets failTranformation. Both ResultVO holders are final and created up
 * front, so each step can mark them without null checks.
 */
package kd.bos.pigeon.dispatch.support;

import java.util.List;

import kd.bos.pigeon.core.support.instance.ServiceInfo;
import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;

/**
 * What became of one task: the filter and route results, the candidates as the balancer sorted
 * them, the chosen target and why it failed.
 */
public class DispatchTaskResultVO<T> {

    private final DispatchTaskDTO<T> taskDTO;
    private final ResultVO filterResultVO = new ResultVO();
    private final ResultVO routeResultVO = new ResultVO();
    /**
     * Null until a step sets it.
     */
    private List<ServiceInfo> sortedMserviceInfoList;
    /**
     * Null until a step sets it.
     */
    private ServiceInfo targetServiceInfo;
    /**
     * Null unless set; DispatchDataStream sets it only from a target's reject reasons.
     */
    private DispatchTaskFailTranformation failTranformation;

    public DispatchTaskResultVO(DispatchTaskDTO<T> taskDTO) {
        this.taskDTO = taskDTO;
    }

    public DispatchTaskDTO<T> getTaskDTO() {
        return taskDTO;
    }

    public ResultVO getFilterResultVO() {
        return filterResultVO;
    }

    public ResultVO getRouteResultVO() {
        return routeResultVO;
    }

    public List<ServiceInfo> getSortedMserviceInfoList() {
        return sortedMserviceInfoList;
    }

    public void setSortedMserviceInfoList(List<ServiceInfo> sortedMserviceInfoList) {
        this.sortedMserviceInfoList = sortedMserviceInfoList;
    }

    public ServiceInfo getTargetServiceInfo() {
        return targetServiceInfo;
    }

    public void setTargetServiceInfo(ServiceInfo targetServiceInfo) {
        this.targetServiceInfo = targetServiceInfo;
    }

    public DispatchTaskFailTranformation getFailTranformation() {
        return failTranformation;
    }

    public void setFailTranformation(DispatchTaskFailTranformation failTranformation) {
        this.failTranformation = failTranformation;
    }

    /**
     * Result of one step; successful until a step says otherwise.
     */
    public static class ResultVO {

        private boolean success = true;
        private String msg;

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public String getMsg() {
            return msg;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }
    }

    public enum DispatchTaskFailTranformation {
        // 应用没有可用实例
        ROUTE_NOSERVICE,
        // 没有实例消费该队列
        ROUTE_NOCONSUMER,
        // 消费节点并发已满
        RPC_OVERCONCURRENCY
    }
}
