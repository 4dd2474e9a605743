/*
 * Keyed string cache API whose methods do nothing, and get always returns null.
 */
package kd.bos.pigeon.core.store.cache;

public class PigeonCache {
    public void put(String key, String value, int timeoutSeconds) {
    }

    public String get(String key) {
        return null;
    }

    public void remove(String key) {
    }
}
