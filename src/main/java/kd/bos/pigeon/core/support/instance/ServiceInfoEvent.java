package kd.bos.pigeon.core.support.instance;

/**
 * Service information events.
 */
public interface ServiceInfoEvent {

    /**
     * Receives an event when filter accepts it.
     */
    interface Result<T> {

        boolean filter(T result);

        void invoke(T result);
    }
}
