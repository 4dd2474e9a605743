package kd.bos.util;

import org.slf4j.LoggerFactory;

/**
 * Stand-in for the platform's safe logging helper.
 */
public class SafeLogUtils {

    public static void info(Class<?> clazz, String msg) {
        LoggerFactory.getLogger(clazz).info(msg);
    }
}
