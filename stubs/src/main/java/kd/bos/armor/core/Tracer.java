package kd.bos.armor.core;

/**
 * Stand-in for the platform's error tracer: records the error on the current Sentinel entry.
 */
public class Tracer {

    public static void trace(Throwable t) {
        com.alibaba.csp.sentinel.Tracer.trace(t);
    }
}
