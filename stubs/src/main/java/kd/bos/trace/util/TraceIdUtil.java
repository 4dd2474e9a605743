package kd.bos.trace.util;

import java.util.UUID;

/**
 * Stand-in for the platform's trace ids.
 */
public class TraceIdUtil {

    public static String createTraceIdString() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
