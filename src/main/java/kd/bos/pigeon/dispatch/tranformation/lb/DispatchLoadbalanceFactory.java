/*
 * Resolves the load-balancing strategy for a dispatch. Sequential dispatch fetches its strategy by
 * name from the extension factory. Other dispatches look up the business type in a map that is
 * filled once, at class load, from ServiceLoader implementations annotated with DispatchActivate.
 * The map is written only in the static block.
 */
package kd.bos.pigeon.dispatch.tranformation.lb;

import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import kd.bos.extension.ExtensionFactory;
import kd.bos.pigeon.dispatch.support.DispatchActivate;

public class DispatchLoadbalanceFactory {

	private static final String defaultLoadbalance = DispatchMinMessageSizeLoadBalance.NAME;
	private static final Map<String, DispatchLoadbalance> bizType2loadbalanceMap = new HashMap<>();
	private static final ExtensionFactory<DispatchLoadbalance> loadbalanceExtensionFactory = ExtensionFactory.getExtensionFacotry(DispatchLoadbalance.class);

	static {
		ServiceLoader<DispatchLoadbalance> serviceLoader = ServiceLoader.load(DispatchLoadbalance.class);
		for (DispatchLoadbalance tempDispatchLoadbalance : serviceLoader) {
			DispatchActivate tempDispatchActivate = tempDispatchLoadbalance.getClass().getDeclaredAnnotation(DispatchActivate.class);
			if (tempDispatchActivate != null) {
				String tempBizType = tempDispatchActivate.bizType();
				if (tempBizType.equals("pigeon")) {
					// For the "pigeon" business type only the minMessageSize implementation is
					// kept. For any other type, putIfAbsent keeps the first implementation
					// ServiceLoader yields.
					if (tempDispatchLoadbalance.name().equals(defaultLoadbalance)) {
						bizType2loadbalanceMap.putIfAbsent(tempBizType, tempDispatchLoadbalance);
					}
				} else {
					bizType2loadbalanceMap.putIfAbsent(tempBizType, tempDispatchLoadbalance);
				}
			}
		}
	}


	public static DispatchLoadbalance getDispatchLoadbalance(String bizType, Boolean isSequential) {
		DispatchLoadbalance dispatchLoadbalance;

		// isSequential is unboxed here, so a null Boolean throws NullPointerException.
		if(isSequential){
			dispatchLoadbalance = loadbalanceExtensionFactory.getExtension(DispatchSequentialMessageLoadBalance.NAME);
		}else{
			dispatchLoadbalance = bizType2loadbalanceMap.get(bizType);

			// Unknown business types fall back to the "pigeon" entry, which is null if no
			// minMessageSize implementation was loaded.
			if (dispatchLoadbalance == null) {
				dispatchLoadbalance = bizType2loadbalanceMap.get("pigeon");
			}
		}

		return dispatchLoadbalance;
	}

}
