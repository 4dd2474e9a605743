package kd.bos.util;

/**
 * Stand-in for the platform's web port helpers: the setting JETTY_WEB_PORT.
 */
public class WebPortUtil {

    public static String getServerPort() {
        return System.getProperty("JETTY_WEB_PORT", "8080");
    }

    public static String getWebPort(String serverPort) {
        return serverPort;
    }
}
