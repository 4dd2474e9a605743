package kd.bos.resource.balancer.allocator.threadpool;

/**
 * Stand-in for the resource balancer's pool names.
 */
public enum KDThreadPoolEnum {

    MQ("mq");

    private final String resourceName;

    KDThreadPoolEnum(String resourceName) {
        this.resourceName = resourceName;
    }

    public String getResourceName() {
        return resourceName;
    }
}
