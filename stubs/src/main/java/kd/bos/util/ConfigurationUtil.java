package kd.bos.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the platform's configuration center: values are system properties, and a value
 * changed through set() is told to the listeners of its key.
 */
public class ConfigurationUtil {

    private static final Map<String, List<ConfigurationChangeListener>> listeners = new ConcurrentHashMap<>();

    public static boolean getBoolean(String key, Boolean defaultValue, String tenantId) {
        String value = System.getProperty(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public static Integer getInteger(String key, Integer defaultValue) {
        String value = System.getProperty(key);
        return value == null ? defaultValue : Integer.valueOf(value.trim());
    }

    public static Integer getInteger(String key, Integer defaultValue, String tenantId) {
        return getInteger(key, defaultValue);
    }

    public static Long getLong(String key, Long defaultValue) {
        String value = System.getProperty(key);
        return value == null ? defaultValue : Long.valueOf(value.trim());
    }

    public static void observeChange(String key, ConfigurationChangeListener listener) {
        listeners.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public static void set(String key, String value) {
        System.setProperty(key, value);
        for (ConfigurationChangeListener listener : listeners.getOrDefault(key, new CopyOnWriteArrayList<>())) {
            listener.onChange(key, value);
        }
    }
}
