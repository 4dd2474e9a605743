package kd.bos.framework.zoowhisper;

/**
 * Stand-in for the platform's node watcher: told of each key set (null value: removed) under a
 * watched path.
 */
public interface NodeChangeListener {

    void onChange(String key, String value);
}
