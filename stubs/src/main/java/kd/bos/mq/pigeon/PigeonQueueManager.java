package kd.bos.mq.pigeon;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.pigeon.core.support.instance.ServiceInfo;

/**
 * Stand-in for the pigeon queue directory: which instances consume which queue, by instance id.
 */
public class PigeonQueueManager {

    private static final Map<String, ServiceInfo> instanceId2serviceInfoMap = new ConcurrentHashMap<>();
    private static final Map<String, Set<String>> instanceId2queueNameSetMap = new ConcurrentHashMap<>();

    public static void cacheQueueNameSet(ServiceInfo serviceInfo, Set<String> queueNameSet) {
        instanceId2serviceInfoMap.put(serviceInfo.getInstanceId(), serviceInfo);
        instanceId2queueNameSetMap.put(serviceInfo.getInstanceId(), new HashSet<>(queueNameSet));
    }

    public static void removeQueueNameSet(ServiceInfo serviceInfo) {
        instanceId2queueNameSetMap.remove(serviceInfo.getInstanceId());
        instanceId2serviceInfoMap.remove(serviceInfo.getInstanceId());
    }

    /**
     * Null when nothing is cached for the instance.
     */
    public static Set<String> getQueueNameSet(ServiceInfo serviceInfo) {
        return instanceId2queueNameSetMap.get(serviceInfo.getInstanceId());
    }

    public static Set<ServiceInfo> getQueueServiceInfoSet(String queueName) {
        Set<ServiceInfo> serviceInfoSet = new HashSet<>();
        instanceId2queueNameSetMap.forEach((instanceId, queueNameSet) -> {
            ServiceInfo serviceInfo = instanceId2serviceInfoMap.get(instanceId);
            if (serviceInfo != null && queueNameSet.contains(queueName)) {
                serviceInfoSet.add(serviceInfo);
            }
        });
        return serviceInfoSet;
    }

    /**
     * Called over RPC: the queue names this node consumes.
     */
    public static Set<String> mserviceGetQueueNameSet() {
        return new HashSet<>(PigeonConsumerManager.getQueueNameSet());
    }
}
