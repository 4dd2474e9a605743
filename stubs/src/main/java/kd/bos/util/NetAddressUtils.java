package kd.bos.util;

/**
 * Stand-in for the platform's address helpers: this node's ip is the setting localIp.
 */
public class NetAddressUtils {

    public static String getLocalIpAddress() {
        return System.getProperty("localIp", "127.0.0.1");
    }

    public static boolean isPreferIPv6() {
        return Boolean.getBoolean("java.net.preferIPv6Addresses");
    }
}
