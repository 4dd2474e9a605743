/*
 * Maps business types to route implementations that carry DispatchActivate, discovered through
 * ServiceLoader once at class load. Unmapped types fall back to the "pigeon" route.
 */
package kd.bos.pigeon.dispatch.tranformation.route;

import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import kd.bos.pigeon.dispatch.support.DispatchActivate;

public class DispatchRouteFactory {

	private static final String defaultRoute = DefaultAppIdDispatchRoute.NAME;
	private static final Map<String, DispatchRoute> bizType2dispatchRouteMap = new HashMap<>();

	static {
		ServiceLoader<DispatchRoute> serviceLoader = ServiceLoader.load(DispatchRoute.class);
		for (DispatchRoute tempDispatchRoute : serviceLoader) {
			DispatchActivate tempDispatchActivate = tempDispatchRoute.getClass().getDeclaredAnnotation(DispatchActivate.class);
			if (tempDispatchActivate != null) {
				String tempBizType = tempDispatchActivate.bizType();
				// Under "pigeon" only the appId route is registered. Any other type keeps the
				// first implementation ServiceLoader yields for it.
				if (tempBizType.equals("pigeon")) {
					if (tempDispatchRoute.name().equals(defaultRoute)) {
						bizType2dispatchRouteMap.putIfAbsent(tempBizType, tempDispatchRoute);
					}
				} else {
					bizType2dispatchRouteMap.putIfAbsent(tempBizType, tempDispatchRoute);
				}
			}
		}
	}


	public static DispatchRoute getDispatchRoute(String bizType) {
		DispatchRoute dispatchRoute = bizType2dispatchRouteMap.get(bizType);
		// The fallback is null if no appId route was loaded, so callers receive null rather than
		// an exception.
		if (dispatchRoute == null) {
			dispatchRoute = bizType2dispatchRouteMap.get("pigeon");
		}
		return dispatchRoute;
	}

}
