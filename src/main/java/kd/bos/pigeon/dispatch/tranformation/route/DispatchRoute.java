/*
 * Contract for computing a task's candidate instances. The route factory compares name() with the
 * appId route's name when it registers the "pigeon" business type.
 */
package kd.bos.pigeon.dispatch.tranformation.route;

import java.util.List;

import kd.bos.pigeon.core.support.instance.ServiceInfo;
import kd.bos.pigeon.dispatch.support.DispatchTaskResultVO;
import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;

public interface DispatchRoute {

	public String name();

	public List<ServiceInfo> route(DispatchTaskDTO<?> dispatchTaskDTO, DispatchTaskResultVO<?> dispatchTaskResultVO);

}
