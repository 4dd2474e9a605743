package kd.bos.framework.zoowhisper;

import java.util.Map;

/**
 * Stand-in for the platform's node watcher that first receives all nodes of the path.
 */
public interface NodeChangeListenerWithInit extends NodeChangeListener {

    void init(Map<String, String> nodes);
}
