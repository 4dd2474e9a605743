package kd.bos.framework.zoowhisper;

/**
 * Stand-in for the platform's factory of the coordination service: one node tree per JVM.
 */
public class ZooEventifyCenterFactory {

    private static final ZooEventifyCenter messageCenter = new ZooEventifyCenter();

    public static ZooEventifyCenter getMessageCenter() {
        return messageCenter;
    }
}
