package kd.bos.util;

/**
 * Stand-in for the platform's core constants.
 */
public class CoreConstants {

    /**
     * Path of the monitor nodes, one per instance.
     */
    public static final String MONITORROOTPATH = "/monitor/instances";
}
