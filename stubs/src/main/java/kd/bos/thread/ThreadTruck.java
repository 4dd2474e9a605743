package kd.bos.thread;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the platform's thread-bound value map.
 */
public class ThreadTruck {

    private static final ThreadLocal<Map<Object, Object>> values = ThreadLocal.withInitial(HashMap::new);

    public static Object get(Object key) {
        return values.get().get(key);
    }

    public static void put(Object key, Object value) {
        values.get().put(key, value);
    }
}
