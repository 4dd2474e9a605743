package kd.bos.util;

/**
 * Stand-in for the platform's configuration change callback.
 */
public interface ConfigurationChangeListener {

    void onChange(Object key, Object newValue);
}
