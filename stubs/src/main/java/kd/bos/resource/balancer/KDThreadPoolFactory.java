package kd.bos.resource.balancer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.resource.balancer.allocator.threadpool.KDThreadPoolExecutor;

/**
 * Stand-in for the resource balancer's pools: one per resource name.
 */
public class KDThreadPoolFactory {

    private static final Map<String, KDThreadPoolExecutor> pools = new ConcurrentHashMap<>();

    public static KDThreadPoolExecutor getOrCreate(String resourceName, int core, int max) {
        return pools.computeIfAbsent(resourceName, name -> new KDThreadPoolExecutor(name, core, max));
    }
}
