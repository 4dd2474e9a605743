package kd.bos.elect;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.instance.Instance;

/**
 * Stand-in for the platform's leader election: one elector per name in this JVM (ElectFactory),
 * active once started, and its listeners are told this instance's id.
 */
public class Elector {

    private final String name;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final AtomicBoolean started = new AtomicBoolean(false);

    Elector(String name) {
        this.name = name;
    }

    public void registerListener(Listener listener) {
        listeners.add(listener);
    }

    public void start() {
        if (started.compareAndSet(false, true)) {
            for (Listener listener : listeners) {
                listener.onActive(Instance.getInstanceId());
            }
        }
    }

    public interface Listener {

        void onActive(String nodeId);
    }
}
