package kd.bos.pigeon.core.support.instance;

import kd.bos.pigeon.elect.ElectorDTO;

/**
 * The monitor information of an instance, with what pigeon keeps about it: the task queue size it
 * last answered, the event that carries it and its election role.
 */
public class ServiceInfo extends kd.bos.mservice.monitor.ServiceInfo {

    private volatile int lastTaskQueueSize;
    private ServiceInfoType operateType;
    private ElectorDTO electorDTO;

    public int getLastTaskQueueSize() {
        return lastTaskQueueSize;
    }

    public void setLastTaskQueueSize(int lastTaskQueueSize) {
        this.lastTaskQueueSize = lastTaskQueueSize;
    }

    public ServiceInfoType getOperateType() {
        return operateType;
    }

    public void setOperateType(ServiceInfoType operateType) {
        this.operateType = operateType;
    }

    public ElectorDTO getElectorDTO() {
        return electorDTO;
    }

    public void setElectorDTO(ElectorDTO electorDTO) {
        this.electorDTO = electorDTO;
    }
}
