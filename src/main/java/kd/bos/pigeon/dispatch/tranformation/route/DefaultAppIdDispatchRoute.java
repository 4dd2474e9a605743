/*
 * Routes a task to the instances that consume its queue. When apps are split and the task names an
 * appId, only that application's instances are considered. PigeonQueueManager caches which
 * instances consume which queues, filled by asking each instance over RPC for its queue names. A
 * listener registered on the first route call adds an instance's queues when it comes up and
 * removes them when it goes down. A cache miss triggers a synchronous refill across all candidate
 * instances, then a fresh read.
 */
package kd.bos.pigeon.dispatch.tranformation.route;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.pigeon.PigeonQueueManager;
import kd.bos.pigeon.core.support.instance.ServiceEventListener;
import kd.bos.pigeon.core.support.instance.ServiceEventManager;
import kd.bos.pigeon.core.support.instance.ServiceInfo;
import kd.bos.pigeon.core.support.instance.ServiceInfoManager;
import kd.bos.pigeon.dispatch.support.DispatchActivate;
import kd.bos.pigeon.dispatch.support.DispatchTaskResultVO;
import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;
import kd.bos.service.invoke.endpoint.EndPointInvokeServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

@DispatchActivate
public class DefaultAppIdDispatchRoute extends AbstractDispatchRoute {

	private static final Log LOGGER = LogFactory.getLog(DefaultAppIdDispatchRoute.class);

	public static final String NAME = "appId";

	/**
	 * Guards listener registration so it happens once per route object, on the first doRoute
	 * rather than at construction.
	 */
	private final AtomicBoolean isServiceInfoListener = new AtomicBoolean(false);

	@Override
	public List<ServiceInfo> doRoute(DispatchTaskDTO<?> dispatchTaskDTO, DispatchTaskResultVO<?> dispatchTaskResultVO) {

		//监听服务事件(即：服务上线后，需要获取并缓存上线服务的队列信息)
		if (this.isServiceInfoListener.compareAndSet(false, true)) {
			ServiceEventManager.registerListener(DefaultAppIdDispatchRoute.NAME, new ServiceEventListener() {
				@Override
				public void serviceUp(ServiceInfo serviceInfo) {
					LOGGER.info(serviceInfo.getInstanceId() + " up,addQueueCache");
					addQueueCache(serviceInfo);
				}

				@Override
				public void serviceDown(ServiceInfo serviceInfo) {
					LOGGER.info(serviceInfo.getInstanceId() + " down,removeQueueCache");
					removeQueueCache(serviceInfo);
				}
			});
		}


		String queueName = dispatchTaskDTO.getQueueName();
		boolean isAppSplit = Instance.isAppSplit();
		String appId = dispatchTaskDTO.getAppId();

		//应用拆分且消息指定了 appId 时，只在该应用的实例中路由
		if (isAppSplit && !StringUtils.isEmpty(appId)) {
			Set<ServiceInfo> routeServiceInfoSet = ServiceInfoManager.getServiceInfoSetByAppId(appId);

			//该应用没有可用的实例
			if (routeServiceInfoSet == null || routeServiceInfoSet.size() == 0) {
				// ROUTE_NOSERVICE means the appId has no instances at all. ROUTE_NOCONSUMER below
				// means instances exist but none reports the queue.
				dispatchTaskResultVO.setFailTranformation(DispatchTaskResultVO.DispatchTaskFailTranformation.ROUTE_NOSERVICE);
				return null;
			}

			// Only the cached instances of this appId are kept. The appId instances are queried
			// when none of them is cached for the queue.
			Set<ServiceInfo> serviceInfoSet = this.getQueueServiceInfoSet(queueName, routeServiceInfoSet);
			if (CollectionUtils.isEmpty(serviceInfoSet)) {
				dispatchTaskResultVO.setFailTranformation(DispatchTaskResultVO.DispatchTaskFailTranformation.ROUTE_NOCONSUMER);
				return null;
			}
			// A new ArrayList is returned because the base class removes nulls from it and the
			// load balancers sort or shuffle it in place.
			return new ArrayList<>(serviceInfoSet);
		} else {
			// Without app splitting or an appId, a copy of all known instances forms the candidate
			// set, so any instance reporting the queue qualifies.
			Set<ServiceInfo> serviceInfoSet = this.getQueueServiceInfoSet(queueName, ServiceInfoManager.getCopyAllServiceInfoSet());

			if (CollectionUtils.isEmpty(serviceInfoSet)) {
				dispatchTaskResultVO.setFailTranformation(DispatchTaskResultVO.DispatchTaskFailTranformation.ROUTE_NOCONSUMER);
				return null;
			}
			return new ArrayList<>(serviceInfoSet);
		}
	}

	/**
	 * Asks the instance over RPC for its queue names and caches them against that instance. A Set
	 * reply is cached as is. A List reply is converted to a HashSet, dropping duplicates. Any
	 * other reply, including null, leaves the cache untouched.
	 */
	public static void addQueueCache(ServiceInfo serviceInfo) {
		Object responseObject = EndPointInvokeServiceHelper.invoke(serviceInfo.getIp(), serviceInfo.getRpcPort(), "kd.bos.mq.pigeon.PigeonQueueManager", "mserviceGetQueueNameSet", new Object[0]);
		if (responseObject instanceof Set) {
			Set<String> queueNameSet = (Set<String>) responseObject;
			LOGGER.info("addQueueCacheBySet,instanceId={},queue={}", serviceInfo.getInstanceId(), queueNameSet);
			PigeonQueueManager.cacheQueueNameSet(serviceInfo, queueNameSet);
		} else if (responseObject instanceof List) {
			List<String> queueNameList = (List<String>) responseObject;
			LOGGER.info("addQueueCacheByList,instanceId={},queue={}", serviceInfo.getInstanceId(), queueNameList);
			PigeonQueueManager.cacheQueueNameSet(serviceInfo, new HashSet<>(queueNameList));
		}
	}

	private void removeQueueCache(ServiceInfo serviceInfo) {
		PigeonQueueManager.removeQueueNameSet(serviceInfo);
	}

	/**
	 * Reads the cached instances of the queue that are among the route's instances. Fills the
	 * cache lazily with one synchronous remote call per instance, then reads it again. Still empty
	 * means no route instance reported the queue.
	 */
	private Set<ServiceInfo> getQueueServiceInfoSet(String queueName, Set<ServiceInfo> routeServiceInfoSet) {
		// Membership is tested by instance id, so cached entries match route instances even when
		// they are different ServiceInfo objects.
		Set<String> routeInstanceIdSet = routeServiceInfoSet.stream().map(ServiceInfo::getInstanceId).collect(Collectors.toSet());
		Predicate<ServiceInfo> isRouteInstance = e -> e != null && routeInstanceIdSet.contains(e.getInstanceId());
		Set<ServiceInfo> cacheQueueServiceInfoSet = PigeonQueueManager.getQueueServiceInfoSet(queueName);
		// A refill runs when the queue has no cache entry, or when none of its cached instances
		// belongs to this route. For example, if the cache holds A and B for the queue but the
		// route set is C and D, then C and D are each queried once before the re-read.
		if (CollectionUtils.isEmpty(cacheQueueServiceInfoSet) || cacheQueueServiceInfoSet.stream().noneMatch(isRouteInstance)) {
			for (ServiceInfo tempRouteServiceInfo : routeServiceInfoSet) {
				addQueueCache(tempRouteServiceInfo);
			}
			cacheQueueServiceInfoSet = PigeonQueueManager.getQueueServiceInfoSet(queueName);
		}
		// Only route instances are kept, so an app-split route never returns another application's
		// instances.
		return cacheQueueServiceInfoSet == null ? null : cacheQueueServiceInfoSet.stream().filter(isRouteInstance).collect(Collectors.toSet());
	}


	@Override
	public String name() {
		return NAME;
	}

}
