package kd.bos.pigeon.core.support.instance;

/**
 * An instance became reachable (UP) or left (DOWN).
 */
public enum ServiceEvent {
    UP, DOWN
}
