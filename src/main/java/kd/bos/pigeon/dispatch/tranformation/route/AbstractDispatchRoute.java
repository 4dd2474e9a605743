/*
 * Produces the candidate instances for a dispatch task. In standalone mode the only candidate is
 * the current instance. Otherwise the candidates are the subclass's doRoute list with null entries
 * removed. A null from doRoute marks the route result as failed and is returned to the caller as
 * null.
 */
package kd.bos.pigeon.dispatch.tranformation.route;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.pigeon.core.constant.PigeonConstant;
import kd.bos.pigeon.core.support.instance.ServiceInfo;
import kd.bos.pigeon.core.support.instance.ServiceInfoManager;
import kd.bos.pigeon.dispatch.support.DispatchTaskResultVO;
import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;

public abstract class AbstractDispatchRoute implements DispatchRoute {

	private static final Log LOGGER = LogFactory.getLog(AbstractDispatchRoute.class);

	@Override
	public List<ServiceInfo> route(DispatchTaskDTO<?> dispatchTaskDTO, DispatchTaskResultVO<?> dispatchTaskResultVO) {
		// Standalone mode skips doRoute entirely, so this path sets no failure reason.
		if (PigeonConstant.LOCAL_SERVER_STANDALONE) {
			return Collections.singletonList(ServiceInfoManager.getCurrServiceInfo());
		}
		List<ServiceInfo> mserviceInfoList = doRoute(dispatchTaskDTO, dispatchTaskResultVO);
		if (mserviceInfoList == null) {
			dispatchTaskResultVO.getRouteResultVO().setSuccess(false);
		} else {
			// removeIf mutates the list doRoute returned, so doRoute must return a modifiable
			// list. The boolean only drives the debug log.
			boolean isContainsNull = mserviceInfoList.removeIf(Objects::isNull);
			if (isContainsNull && LOGGER.isDebugEnabled()) {
				String tempQueueName = dispatchTaskDTO.getQueueName();
				LOGGER.debug("queueServiceInfoSet contains null,please check,queueName:{}", tempQueueName);
			}
		}

		return mserviceInfoList;
	}

	/**
	 * @return 如果为 null 则表示失败
	 */
	public abstract List<ServiceInfo> doRoute(DispatchTaskDTO<?> dispatchTaskDTO, DispatchTaskResultVO<?> dispatchTaskResultVO);

}
