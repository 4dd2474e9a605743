package kd.bos.framework.lifecycle;

/**
 * Stand-in for the platform's lifecycle service.
 */
public interface Service {

    String getName();

    void start();

    void stop();

    boolean isStarted();
}
