package kd.bos.resource.balancer;

/**
 * Stand-in for the resource balancer's switches: the setting resource.balancer.pigeon.enable,
 * off by default.
 */
public class Configs {

    public static boolean isPigeonResourceBalanceEnable() {
        return Boolean.getBoolean("resource.balancer.pigeon.enable");
    }
}
