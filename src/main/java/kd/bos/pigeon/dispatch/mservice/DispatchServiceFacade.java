/*
 * Looks up the DispatchService for a business type, creating it on first use, and passes the batch
 * straight to it.
 */
package kd.bos.pigeon.dispatch.mservice;

import java.util.List;

import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;

public class DispatchServiceFacade {

    public static DispatchMServiceResponse dispatch(String bizType, List<DispatchTaskDTO<?>> dispatchTaskDTOList, List<Integer> indexList, int cacheQueueSize) {
        DispatchService dispatchService = DispatchServiceFactory.getDispatchService(bizType);
        return dispatchService.dispatch(dispatchTaskDTOList, indexList, cacheQueueSize);
    }

}
