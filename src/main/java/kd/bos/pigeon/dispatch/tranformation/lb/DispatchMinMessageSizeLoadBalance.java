/*
 * Chooses the candidate with the smallest last reported task queue size, reordering the caller's
 * list in place.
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
public class DispatchMinMessageSizeLoadBalance extends AbstractDispatchLoadBalance {

	public static final String NAME = "minMessageSize";

	@Override
	protected ServiceInfo doSelect(List<ServiceInfo> mserviceInfoList, DispatchTaskDTO<?> dispatchTaskDTO, DispatchTaskResultVO<?> dispatchTaskResultVO) {
		// When no size is above zero, the shuffle spreads picks instead of always taking the first
		// entry. Otherwise a stable ascending sort puts the smallest first: sizes [3,0,5] become
		// [0,3,5], so the size-0 instance is returned.
		boolean allQueueSizeZero = true;
		for (ServiceInfo tempServiceInfo : mserviceInfoList) {
			if (tempServiceInfo.getLastTaskQueueSize() > 0) {
				allQueueSizeZero = false;
			}
		}
		if (allQueueSizeZero) {
			Collections.shuffle(mserviceInfoList);
		} else {
			mserviceInfoList.sort(Comparator.comparingInt(ServiceInfo::getLastTaskQueueSize));
		}
		return mserviceInfoList.get(0);
	}

	@Override
	public String name() {
		return NAME;
	}
}
