/*
 * Caches one ServiceInfo per cluster node reported by ClusterInstances and answers lookups over
 * that list. A static initializer watches the monitor root path and reloads the whole list on any
 * change, and ClusterAppidsService also triggers a load when it starts. Each reload parses into a
 * new list and then swaps the volatile reference, so lookups iterate a consistent snapshot. A
 * parse failure keeps the previous list. The IP lookups ignore a port suffix and return the first
 * matching record.
 */
package kd.bos.mservice.monitor;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.framework.instance.ClusterInstances;
import kd.bos.framework.zoowhisper.NodeChangeListener;
import kd.bos.framework.zoowhisper.ZooEventifyCenter;
import kd.bos.framework.zoowhisper.ZooEventifyCenterFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.MserviceInfo;
import kd.bos.util.CoreConstants;
import kd.bos.util.JSONUtils;

public class ServiceInfoManger implements MserviceInfo {
    private static final Log log = LogFactory.getLog(ServiceInfoManger.class);
    /**
     * Replaced wholesale on each reload and never edited in place by this class.
     */
    private static volatile CopyOnWriteArrayList<ServiceInfo> serviceList = new CopyOnWriteArrayList<>();
    private static MserviceInfo instance = new ServiceInfoManger();

    static {
        // Runs when the class loads, so the first reference to this class registers the watch.
        ZooEventifyCenter messageCenter = ZooEventifyCenterFactory.getMessageCenter();
        messageCenter.addWatch("configUrl", CoreConstants.MONITORROOTPATH, new NodeChangeListener() {

            @Override
            public void onChange(String key, String value) {
                // The changed key and value are ignored, and every change triggers a full reload.
                initServiceInfos();
            }
        });
    }

    public static MserviceInfo getInstance() {
        return instance;
    }

    public static void initServiceInfos() {
        CopyOnWriteArrayList<ServiceInfo> tempServiceList = new CopyOnWriteArrayList<>();
        Map<String, String> nodesMap = ClusterInstances.getAllOriginNodesString();
        try {
            for (Map.Entry<String, String> entry : nodesMap.entrySet()) {
                // If any node fails to parse, the loop stops and the swap below is skipped, so the
                // old list stays in use.
                ServiceInfo serviceInfo = JSONUtils.cast(entry.getValue(), ServiceInfo.class, true);
                tempServiceList.add(serviceInfo);
            }
            //完全替换原有数据, 避免重复add
            serviceList = tempServiceList;
        } catch (Exception e) {
            log.warn("ServiceInfoManger.initServiceInfos JSONUtils.cast error,path: {}", CoreConstants.MONITORROOTPATH, e);
        }

    }

    @Override
    public String getInstanceIdByIp(String ip) {
        if (null == ip) {
            return null;
        }
        String instanceId = null;
        String[] ips = ip.split(":");
        if (ips.length > 1) {
            ip = ips[0];
        }
        // Returns the first record whose ip matches, or null if none does.
        for (ServiceInfo serviceInfo : serviceList) {
            if (ip.equals(serviceInfo.getIp())) {
                instanceId = serviceInfo.getInstanceId();
                break;
            }
        }

        return instanceId;
    }

    @Override
    public String getAppNameByIp(String ip) {
        if (null == ip) {
            return null;
        }
        String appName = null;
        String[] ips = ip.split(":");
        if (ips.length > 1) {
            ip = ips[0];
        }
        for (ServiceInfo serviceInfo : serviceList) {
            if (ip.equals(serviceInfo.getIp())) {
                appName = serviceInfo.getAppName();
                break;
            }
        }

        return appName;
    }

    @Override
    public ServiceInfo getServiceInfoByIp(String ip) {
        if (null == ip) {
            return null;
        }
        ServiceInfo serviceInfoTemp = null;
        String[] ips = ip.split(":");
        if (ips.length > 1) {
            ip = ips[0];
        }
        for (ServiceInfo serviceInfo : serviceList) {
            if (ip.equals(serviceInfo.getIp())) {
                serviceInfoTemp = serviceInfo;
                break;
            }
        }
        return serviceInfoTemp;
    }

    @Override
    public ServiceInfo getServiceInfoByAppName(String appName) {
        if (null == appName) {
            return null;
        }
        ServiceInfo service = null;
        // The first record with an equal app name wins, so several instances of one app cannot be
        // told apart here.
        for (ServiceInfo serviceInfo : serviceList) {
            if (serviceInfo.getAppName().equals(appName)) {
                service = serviceInfo;
                break;
            }
        }
        return service;
    }

    @Override
    public List<ServiceInfo> getServiceList() {
        // Returns the current list reference. Because reloads swap in a new list, a caller holding
        // this one keeps the older snapshot.
        return serviceList;
    }

}
