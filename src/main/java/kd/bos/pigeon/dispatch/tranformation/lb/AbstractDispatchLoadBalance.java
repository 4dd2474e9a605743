/*
 * Picks one target instance from a list of routed candidates and records both the list and the
 * pick on the result object. Callers can then read the chosen target and the order the strategy
 * left the list in. Subclasses supply only the choice made by doSelect.
 */
package kd.bos.pigeon.dispatch.tranformation.lb;

import java.util.List;

import kd.bos.pigeon.core.support.instance.ServiceInfo;
import kd.bos.pigeon.dispatch.support.DispatchTaskResultVO;
import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;

public abstract class AbstractDispatchLoadBalance implements DispatchLoadbalance {

	@Override
	public ServiceInfo select(List<ServiceInfo> mserviceInfoList, DispatchTaskDTO<?> dispatchTaskDTO,
			DispatchTaskResultVO<?> dispatchTaskResultVO) {

		// A single candidate is returned without calling doSelect. An empty list falls through to
		// doSelect.
		if (mserviceInfoList.size() == 1) {
			ServiceInfo mserviceInfo = mserviceInfoList.get(0);
			dispatchTaskResultVO.setSortedMserviceInfoList(mserviceInfoList);
			dispatchTaskResultVO.setTargetServiceInfo(mserviceInfo);
			return mserviceInfo;
		} else {
			ServiceInfo mserviceInfo = doSelect(mserviceInfoList, dispatchTaskDTO, dispatchTaskResultVO);
			// The list is stored after doSelect because some strategies sort or shuffle it in
			// place, so the result holds the reordered candidates.
			dispatchTaskResultVO.setSortedMserviceInfoList(mserviceInfoList);
			dispatchTaskResultVO.setTargetServiceInfo(mserviceInfo);
			return mserviceInfo;
		}
	}

	protected abstract ServiceInfo doSelect(List<ServiceInfo> mserviceInfoList, DispatchTaskDTO<?> dispatchTaskDTO,
			DispatchTaskResultVO<?> dispatchTaskResultVO);

}
