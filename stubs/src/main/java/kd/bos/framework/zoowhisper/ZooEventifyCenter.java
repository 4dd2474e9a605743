package kd.bos.framework.zoowhisper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the platform's coordination service: an in-memory node tree of this JVM. Each
 * path holds key/value nodes; setting one tells every watcher of the path.
 */
public class ZooEventifyCenter {

    private final Map<String, Map<String, String>> paths = new ConcurrentHashMap<>();
    private final Map<String, List<NodeChangeListener>> watchers = new ConcurrentHashMap<>();

    public void addWatch(String configUrl, String path, NodeChangeListener listener) {
        watchers.computeIfAbsent(path, k -> new CopyOnWriteArrayList<>()).add(listener);
        if (listener instanceof NodeChangeListenerWithInit) {
            ((NodeChangeListenerWithInit) listener).init(getNodes(configUrl, path));
        }
    }

    /**
     * A null value removes the node.
     */
    public void setNode(String configUrl, String path, String key, String value) {
        Map<String, String> nodes = paths.computeIfAbsent(path, k -> new ConcurrentHashMap<>());
        if (value == null) {
            nodes.remove(key);
        } else {
            nodes.put(key, value);
        }
        for (NodeChangeListener listener : watchers.getOrDefault(path, new CopyOnWriteArrayList<>())) {
            listener.onChange(key, value);
        }
    }

    public Map<String, String> getNodes(String configUrl, String path) {
        return new HashMap<>(paths.getOrDefault(path, new HashMap<>()));
    }
}
