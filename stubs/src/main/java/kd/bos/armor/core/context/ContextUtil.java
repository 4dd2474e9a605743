package kd.bos.armor.core.context;

/**
 * Stand-in for the platform's invocation context (over Sentinel's); the app id is the origin.
 */
public class ContextUtil {

    public static void enter(String name) {
        com.alibaba.csp.sentinel.context.ContextUtil.enter(name);
    }

    public static void enter(String name, String tenantId, String appId) {
        com.alibaba.csp.sentinel.context.ContextUtil.enter(name, appId);
    }
}
