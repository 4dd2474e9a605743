/*
 * Keeps a routing table from app id to the application names that serve it, and picks one
 * application name per lookup. The table is rebuilt from a map whose keys are instanceId(appName)
 * and whose values are comma-separated app ids. The setter builds a fresh map and list to one side
 * and then swaps the volatile references, so readers see either the old table or the new one
 * whole. A null app id falls back to the local instance's application name. When several
 * candidates exist they go through the configured load-balance type, and the switch sends every
 * type to random selection.
 */
package kd.bos.mservice.appsplit;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.instance.Instance;
import kd.bos.mservice.appsplit.loadbalance.AppLoadBalanceParam;
import kd.bos.mservice.appsplit.loadbalance.AppLoadBalanceType;
import kd.bos.mservice.appsplit.loadbalance.AppRandomLoadBalance;

/**
 * @description: AppSplitService管理类
 */
public class AppSplitServiceManager {
    private static volatile Map<String, List<String>> appInstanceMap = new ConcurrentHashMap<>(8);
    private static volatile List<String> appNames = new ArrayList<>(2);
    private static final SecureRandom random = new SecureRandom();

    public AppSplitServiceManager() {
    }

    /**
     * For each non-empty id in a value, the key's app name is appended to the flat name list and
     * to that id's candidate list. Example: key i1(appA) with value x,,y adds appA twice to
     * appNames and maps both x and y to [appA]. Locking on the passed map matches the lock
     * ClusterAppidsService takes when editing it.
     */
    public static void setAppSplitService(Map<String, String> appidConfigures) {
        Map<String, List<String>> appTempMap = new ConcurrentHashMap<>(8);
        List<String> appTempNames = new ArrayList<>(2);
        synchronized (appidConfigures) {
            for (Map.Entry<String, String> m : appidConfigures.entrySet()) {
                String appName = getAppName(m.getKey());
                String value = m.getValue();
                if (value != null && value.length() > 0) {
                    String[] appids = value.split(",");
                    for (String appid : appids) {
                        if (appid.length() > 0) {
                            appTempNames.add(appName);
                            setAppNameByAppId(appTempMap, appid, appName);
                        }
                    }
                }
            }
        }

        appInstanceMap = appTempMap;
        appNames = appTempNames;
    }

    public static String getAnyAppName() {
        // Throws if no ids are registered, because nextInt rejects a zero bound. An app appears
        // once per id it serves, so an app with more ids is picked more often.
        return appNames.get(random.nextInt(appNames.size()));
    }

    public static String getAppSplitService(String appId) {
        if (null != appId) {
            // The balance type is read from the system property on every call, and defaults to
            // random.
            String balanceType = System.getProperty("mservice.appsplit.balance.type", "random");
            return getAppSplitService(appId, new AppLoadBalanceParam(AppLoadBalanceType.type(balanceType)));
        } else {
            return Instance.getAppName();
        }
    }

    public static String getAppSplitService(String appId, AppLoadBalanceParam param) {
        if (null != appId) {
            List<String> appNameList = appInstanceMap.get(appId);
            // An unknown app id or an empty candidate list yields null, not the local app name.
            return null != appNameList && appNameList.size() != 0 ? getByBalanceType(appNameList, param) : null;
        } else {
            return Instance.getAppName();
        }
    }

    private static void setAppNameByAppId(Map<String, List<String>> appTempMap, String appId, String appName) {
        List<String> list = appTempMap.get(appId);
        if (null != list && list.size() > 0) {
            list.add(appName);
        } else {
            list = new ArrayList<>(1);
            list.add(appName);
            appTempMap.put(appId, list);
        }

    }

    private static String getAppName(String instanceIdAndName) {
        // Returns the text between the first '(' and the first ')', so node1(appA) gives appA.
        // With no ')' the end index is -1 and substring throws.
        return instanceIdAndName.substring(instanceIdAndName.indexOf("(") + 1, instanceIdAndName.indexOf(")"));
    }

    /**
     * A single candidate is returned directly, without consulting the load balancer.
     */
    private static String getByBalanceType(List<String> list, AppLoadBalanceParam param) {
        if (list.size() == 1) {
            return list.get(0);
        } else {
            switch (param.getLoadBalanceType()) {
                default:
                    return new AppRandomLoadBalance().select(list, param);
            }
        }
    }
}
