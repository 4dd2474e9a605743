/*
 * Turns one list of tasks into per-instance calls and a job result. dispatch works in two passes.
 * First each task gets a result entry and is filtered, routed and balanced, and its index is
 * grouped under the chosen instance. Then send runs once per instance, in the order the instances
 * were first chosen. Positions in the input list are the key shared by both passes and by the
 * reject answers, and failures from every stage end up in the same fail list and fail id set.
 */
package kd.bos.pigeon.dispatch.source;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.pigeon.PigeonQueueManager;
import kd.bos.pigeon.core.store.db.StoreDbConfigFactory;
import kd.bos.pigeon.core.store.db.entity.QueueEntity;
import kd.bos.pigeon.core.store.db.helper.QueueEntityHelper;
import kd.bos.pigeon.core.support.instance.ServiceInfo;
import kd.bos.pigeon.dispatch.mservice.DispatchMServiceResponse;
import kd.bos.pigeon.dispatch.mservice.DispatchServiceFacade;
import kd.bos.pigeon.dispatch.support.DispatchExecutionEnvironment;
import kd.bos.pigeon.dispatch.support.DispatchJobResult;
import kd.bos.pigeon.dispatch.support.DispatchJobResultType;
import kd.bos.pigeon.dispatch.support.DispatchTaskResultVO;
import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;
import kd.bos.pigeon.dispatch.tranformation.filter.DispatchFilterChain;
import kd.bos.pigeon.dispatch.tranformation.lb.DispatchLoadbalanceFactory;
import kd.bos.pigeon.dispatch.tranformation.route.DefaultAppIdDispatchRoute;
import kd.bos.pigeon.dispatch.tranformation.route.DispatchRouteFactory;
import kd.bos.service.invoke.endpoint.EndPointInvokeServiceHelper;

/**
 * Made per run by the environment. Takes a batch of tasks through the filter chain, the route and
 * the balancer of the bizType, then sends each target its tasks in one call.
 */
public class DispatchDataStream<T> {

    private static final Log LOGGER = LogFactory.getLog(DispatchDataStream.class);

    private final DispatchExecutionEnvironment<T> environment;

    public DispatchDataStream(DispatchExecutionEnvironment<T> environment) {
        this.environment = environment;
    }

    public DispatchJobResult<T> dispatch(List<DispatchTaskDTO<T>> dispatchTaskDTOList) {
        String bizType = environment.getBizType();
        DispatchJobResult<T> jobResult = new DispatchJobResult<>(dispatchTaskDTOList);
        // Per-call cache of each queue's sequential flag, so a queue row is read at most once per
        // batch however many of its tasks there are.
        Map<String, Boolean> queueName2sequentialMap = new HashMap<>();
        // LinkedHashMap keeps instances in first-chosen order, which is the order send is called
        // in.
        Map<String, ServiceInfo> instanceId2targetMap = new LinkedHashMap<>();
        // Holds positions in dispatchTaskDTOList; e.g. tasks 0 and 2 balanced to node A and task 1
        // to node B give A=[0,2] and B=[1].
        Map<String, List<Integer>> instanceId2indexListMap = new HashMap<>();
        for (int index = 0; index < dispatchTaskDTOList.size(); index++) {
            DispatchTaskDTO<T> tempTaskDTO = dispatchTaskDTOList.get(index);
            DispatchTaskResultVO<T> tempResultVO = new DispatchTaskResultVO<>(tempTaskDTO);
            // A result entry is added for every task, failing ones included, so resultList
            // positions match the input positions that send uses when it marks rejects.
            jobResult.getResultList().add(tempResultVO);
            // A new chain is built for each task; a failed filter ends that task here, before any
            // routing.
            new DispatchFilterChain.Builder().build(bizType).doFilter(tempTaskDTO, tempResultVO);
            if (!tempResultVO.getFilterResultVO().isSuccess()) {
                addFail(jobResult, tempTaskDTO);
                continue;
            }
            List<ServiceInfo> tempServiceInfoList = DispatchRouteFactory.getDispatchRoute(bizType).route(tempTaskDTO, tempResultVO);
            // A null route list and an empty one both fail the task.
            if (tempServiceInfoList == null || tempServiceInfoList.isEmpty()) {
                addFail(jobResult, tempTaskDTO);
                continue;
            }
            // 保序队列使用保序负载均衡
            Boolean isSequential = queueName2sequentialMap.computeIfAbsent(tempTaskDTO.getQueueName(), key -> {
                // A missing queue row counts as not sequential.
                QueueEntity queueEntity = QueueEntityHelper.query(StoreDbConfigFactory.getDbConfigByBizType(bizType), key);
                return queueEntity != null && queueEntity.isSequential();
            });
            ServiceInfo target = DispatchLoadbalanceFactory.getDispatchLoadbalance(bizType, isSequential).select(tempServiceInfoList, tempTaskDTO, tempResultVO);
            // put keeps the last ServiceInfo seen for an instance id, and that object is the one
            // send updates.
            instanceId2targetMap.put(target.getInstanceId(), target);
            instanceId2indexListMap.computeIfAbsent(target.getInstanceId(), key -> new ArrayList<>()).add(index);
        }
        for (Map.Entry<String, ServiceInfo> tempEntry : instanceId2targetMap.entrySet()) {
            send(jobResult, tempEntry.getValue(), instanceId2indexListMap.get(tempEntry.getKey()));
        }
        // E.g. 5 tasks with 0 failures give SUCCESS, 5 of 5 give FAIL and 2 of 5 give PART_FAIL;
        // an empty input has no failures and gives SUCCESS.
        int failSize = jobResult.getFailList().size();
        jobResult.setJobResultType(failSize == 0 ? DispatchJobResultType.SUCCESS
                : failSize == dispatchTaskDTOList.size() ? DispatchJobResultType.FAIL : DispatchJobResultType.PART_FAIL);
        return jobResult;
    }

    /**
     * Calls the target's dispatch over RPC, or directly when the target is this node and local
     * execution is on. The answered queue size is kept on the target, and its queue cache is
     * refreshed when the queue counts differ.
     */
    private void send(DispatchJobResult<T> jobResult, ServiceInfo target, List<Integer> indexList) {
        String bizType = environment.getBizType();
        // Gathers this target's tasks in index order. The index list is sent along, so reject
        // indexes in the answer refer to positions in the whole batch.
        List<DispatchTaskDTO<?>> targetTaskDTOList = new ArrayList<>(indexList.size());
        for (Integer tempIndex : indexList) {
            targetTaskDTOList.add(jobResult.getDataList().get(tempIndex));
        }
        Set<String> cacheQueueNameSet = PigeonQueueManager.getQueueNameSet(target);
        // 0 when nothing is cached for the target.
        int cacheQueueSize = cacheQueueNameSet == null ? 0 : cacheQueueNameSet.size();
        DispatchMServiceResponse response;
        try {
            if (environment.isLocalExecuteEnable() && Instance.getInstanceId().equals(target.getInstanceId())) {
                response = DispatchServiceFacade.dispatch(bizType, targetTaskDTOList, indexList, cacheQueueSize);
            } else {
                // Over RPC the index list is sent as a fresh ArrayList, while the local call gets
                // the list itself.
                response = (DispatchMServiceResponse) EndPointInvokeServiceHelper.invoke(target.getIp(), target.getRpcPort(),
                        DispatchServiceFacade.class.getName(), "dispatch", new Object[]{bizType, targetTaskDTOList, new ArrayList<>(indexList), cacheQueueSize});
            }
        } catch (Exception e) {
            // Any exception fails every task of this target only; dispatch still goes on to send
            // to the remaining targets.
            LOGGER.error("dispatchError,instanceId={}", target.getInstanceId(), e);
            indexList.forEach(index -> addFail(jobResult, jobResult.getDataList().get(index)));
            return;
        }
        target.setLastTaskQueueSize(response.getTaskQueueSize());
        if (!response.isCacheQueueSizeMatch()) {
            DefaultAppIdDispatchRoute.addQueueCache(target);
        }
        // The reject lists are read in pairs: the i-th reject index gets the i-th reason, and that
        // task's result entry and fail lists are both updated.
        if (response.getRejectIndexList() != null) {
            for (int i = 0; i < response.getRejectIndexList().size(); i++) {
                int tempIndex = response.getRejectIndexList().get(i);
                jobResult.getResultList().get(tempIndex).setFailTranformation(response.getRejectReasonList().get(i));
                addFail(jobResult, jobResult.getDataList().get(tempIndex));
            }
        }
    }

    /**
     * The task goes into the fail list and its id into the fail id set, keeping the two in step.
     */
    private static <T> void addFail(DispatchJobResult<T> jobResult, DispatchTaskDTO<T> dispatchTaskDTO) {
        jobResult.getFailList().add(dispatchTaskDTO);
        jobResult.getFailIdSet().add(dispatchTaskDTO.getId());
    }
}
