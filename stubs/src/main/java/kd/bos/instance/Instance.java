package kd.bos.instance;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.util.StringUtils;

/**
 * Stand-in for the platform's view of this instance, read from system properties: clusterName,
 * appName, instanceId, appIds (comma list), deployedClouds ("cloud:app|app;cloud:app"),
 * appSplit and standaloneWebNode.
 */
public class Instance {

    public static String getClusterName() {
        return System.getProperty("clusterName", "cosmic");
    }

    public static String getAppName() {
        return System.getProperty("appName", "mservice");
    }

    public static String getInstanceId() {
        return System.getProperty("instanceId", getClusterName() + "-" + getAppName() + "-1");
    }

    /**
     * Null when no app ids are set.
     */
    public static String[] getAppIds() {
        String appIds = System.getProperty("appIds");
        return StringUtils.isEmpty(appIds) ? null : appIds.split(",");
    }

    public static Set<String> getDeployedClouds() {
        return cloudApps().keySet();
    }

    public static String getDeployedCloudByApp(String appId) {
        for (Map.Entry<String, Set<String>> entry : cloudApps().entrySet()) {
            if (entry.getValue().contains(appId)) {
                return entry.getKey();
            }
        }
        return null;
    }

    public static boolean isAppSplit() {
        return Boolean.getBoolean("appSplit");
    }

    public static boolean isStandaloneWebNode() {
        return Boolean.getBoolean("standaloneWebNode");
    }

    private static Map<String, Set<String>> cloudApps() {
        Map<String, Set<String>> clouds = new LinkedHashMap<>();
        for (String cloud : System.getProperty("deployedClouds", "").split(";")) {
            String[] nameAndApps = cloud.split(":");
            if (nameAndApps[0].trim().length() > 0) {
                Set<String> apps = clouds.computeIfAbsent(nameAndApps[0].trim(), k -> new LinkedHashSet<>());
                if (nameAndApps.length > 1) {
                    for (String app : nameAndApps[1].split("\\|")) {
                        apps.add(app.trim());
                    }
                }
            }
        }
        return clouds;
    }
}
