/*
 * Publishes this instance's app ids as a child of the cluster's clusterappids node, and watches
 * that node so that every instance's entry is mirrored into a local map. On the initial snapshot
 * and on each change, the map refreshes the registedAppIds system property and rebuilds
 * AppSplitServiceManager's routing table. start registers the watch before writing its own child,
 * then loads the service monitor list and marks itself started. stop does nothing.
 */
package kd.bos.mservice.appsplit.service;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.framework.lifecycle.Service;
import kd.bos.framework.zoowhisper.NodeChangeListenerWithInit;
import kd.bos.framework.zoowhisper.ZooEventifyCenter;
import kd.bos.framework.zoowhisper.ZooEventifyCenterFactory;
import kd.bos.instance.Instance;
import kd.bos.mservice.appsplit.AppSplitServiceManager;
import kd.bos.mservice.monitor.ServiceInfoManger;

public class ClusterAppidsService implements Service {
    private boolean started = false;
    /**
     * Mirror of the watched node, keyed by instanceId(appName) with comma-separated ids as values.
     * It also serves as the lock shared with AppSplitServiceManager.
     */
    private Map<String, String> appidConfigures = new ConcurrentHashMap<>(2);

    public ClusterAppidsService() {
    }


    public String getName() {
        return "ClusterAppidsService";
    }

    public void start() {
        ZooEventifyCenter messageCenter = ZooEventifyCenterFactory.getMessageCenter();

        messageCenter.addWatch("configUrl", Instance.getClusterName() + "/runtime/clusterappids", new NodeChangeListenerWithInit() {
            public void init(Map<String, String> nodes) {
                appidConfigures.putAll(nodes);
                updateSystemProperties();
                AppSplitServiceManager.setAppSplitService(appidConfigures);
            }

            public void onChange(String key, String value) {
                // A null value means the child is gone, so its entry is dropped. The lock keeps
                // edits from interleaving with code that iterates the map under the same monitor.
                synchronized (appidConfigures) {
                    if (value == null) {
                        appidConfigures.remove(key);
                    } else {
                        appidConfigures.put(key, value);
                    }
                }

                updateSystemProperties();
                AppSplitServiceManager.setAppSplitService(appidConfigures);
            }
        });
        // The child key uses the instanceId(appName) form that AppSplitServiceManager parses back
        // into an app name.
        messageCenter.setNode("configUrl", Instance.getClusterName() + "/runtime/clusterappids", Instance.getInstanceId() + "(" + Instance.getAppName() + ")", this.getAppIdsString());
        ServiceInfoManger.initServiceInfos();
        this.started = true;
    }

    /**
     * Each deployed cloud is listed as cloud--name, followed by only those app ids that have no
     * deployed cloud. For example, cloud c1 plus a cloudless app3 gives cloud--c1,app3.
     */
    private String getAppIdsString() {
        String[] appids = Instance.getAppIds();
        Set<String> clouds = Instance.getDeployedClouds();
        StringBuilder appidsStr = new StringBuilder();
        clouds.forEach((cloud) -> {
            appidsStr.append("cloud--").append(cloud).append(",");
        });
        if (appids != null) {
            for (String appid : appids) {
                if (Instance.getDeployedCloudByApp(appid) == null) {
                    appidsStr.append(appid).append(",");
                }
            }
        }

        // Removes the single trailing separator left by the loops above.
        if (appidsStr.toString().endsWith(",")) {
            appidsStr.deleteCharAt(appidsStr.lastIndexOf(","));
        }

        return appidsStr.toString();
    }

    /**
     * Collects the distinct ids across all instances, skipping empty tokens and the #nullstring#
     * marker. It clears the property when none remain. Because the ids sit in a HashSet, the order
     * of the joined string is unspecified.
     */
    private void updateSystemProperties() {
        Set<String> appIdSet = new HashSet<>();
        synchronized (this.appidConfigures) {
            this.appidConfigures.forEach((k, v) -> {
                if (v != null) {
                    String[] appids = v.split(",");
                    for (String appid : appids) {
                        if (appid.length() > 0 && !"#nullstring#".equals(appid)) {
                            appIdSet.add(appid);
                        }
                    }
                }

            });
        }

        if (appIdSet.isEmpty()) {
            System.clearProperty("registedAppIds");
        } else {
            System.setProperty("registedAppIds", appIdSet.stream().collect(Collectors.joining(",")));
        }

    }

    public void stop() {
    }

    public boolean isStarted() {
        return this.started;
    }
}
