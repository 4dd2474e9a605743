/*
 * Strategy contract for choosing the target among routed candidates. The factory compares name()
 * with the minMessageSize strategy's name when it registers the "pigeon" business type.
 */
package kd.bos.pigeon.dispatch.tranformation.lb;

import java.util.List;

import kd.bos.pigeon.core.support.instance.ServiceInfo;
import kd.bos.pigeon.dispatch.support.DispatchTaskResultVO;
import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;

public interface DispatchLoadbalance {

	public String name();

	public ServiceInfo select(List<ServiceInfo> mserviceInfoList, DispatchTaskDTO<?> dispatchTaskDTO, DispatchTaskResultVO<?> dispatchTaskResultVO);

}
