/*
 * Chooses the candidate with the lowest instance id. Repeated dispatches over the same candidate
 * set therefore reach the same instance.
 */
package kd.bos.pigeon.dispatch.tranformation.lb;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kd.bos.pigeon.core.support.instance.ServiceInfo;
import kd.bos.pigeon.dispatch.support.DispatchActivate;
import kd.bos.pigeon.dispatch.support.DispatchTaskResultVO;
import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;

@DispatchActivate
public class DispatchSequentialMessageLoadBalance extends AbstractDispatchLoadBalance {

    public static final String NAME = "sequential";

    @Override
    protected ServiceInfo doSelect(List<ServiceInfo> mserviceInfoList, DispatchTaskDTO<?> dispatchTaskDTO, DispatchTaskResultVO<?> dispatchTaskResultVO) {
       // The sort runs in ascending natural order of instance ids, in place. The base class then
       // stores this reordered list on the result.
       Collections.sort(mserviceInfoList,Comparator.comparing(x->x.getInstanceId()));
       return mserviceInfoList.get(0);
    }

    @Override
    public String name() {
        return NAME;
    }
}
