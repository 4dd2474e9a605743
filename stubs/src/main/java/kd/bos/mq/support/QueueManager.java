package kd.bos.mq.support;

/**
 * Stand-in for the platform's queue settings: the MQ type is the setting mq.type, null when unset.
 */
public class QueueManager {

    public static String getMQType(String region) {
        return System.getProperty("mq.type");
    }
}
