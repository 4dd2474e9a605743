/*
 * Picks a uniformly random candidate through a shared SecureRandom, leaving the list order
 * unchanged.
 */
package kd.bos.pigeon.dispatch.tranformation.lb;

import java.security.SecureRandom;
import java.util.List;

import kd.bos.pigeon.core.support.instance.ServiceInfo;
import kd.bos.pigeon.dispatch.support.DispatchActivate;
import kd.bos.pigeon.dispatch.support.DispatchTaskResultVO;
import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;

@DispatchActivate
public class DispatchRandomLoadBalance extends AbstractDispatchLoadBalance {

	public static final String NAME = "random";
	private static final SecureRandom random = new SecureRandom();

	@Override
	protected ServiceInfo doSelect(List<ServiceInfo> mserviceInfoList, DispatchTaskDTO<?> dispatchTaskDTO, DispatchTaskResultVO<?> dispatchTaskResultVO) {
		// nextInt(size) yields 0 to size-1, so a list of 3 gives index 0, 1 or 2. An empty list
		// makes nextInt throw IllegalArgumentException.
		return mserviceInfoList.get(random.nextInt(mserviceInfoList.size()));
	}

	@Override
	public String name() {
		return NAME;
	}

}
