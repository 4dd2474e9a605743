package kd.bos.pigeon.core.support.instance;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;

import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 服务事件管理器
 * 
 *
 */
public class ServiceEventManager {

    private static final Log LOGGER = LogFactory.getLog(ServiceEventManager.class);

    /**
     * One listener per scene. putIfAbsent keeps the first one, so a later register for the same
     * scene is ignored until it is removed.
     */
    private static final Map<String, ServiceEventListener> scene2eventListenerMap = new ConcurrentHashMap<>();

    public static void registerListener(String scene, ServiceEventListener listener) {
        scene2eventListenerMap.putIfAbsent(scene, listener);
    }

    public static void removeListener(String scene) {
        scene2eventListenerMap.remove(scene);
    }

    public static void fireServiceEvent(ServiceEvent serviceEvent, ServiceInfo serviceInfo) {
        // With no listeners, return before any port probing.
        if (scene2eventListenerMap.size() == 0) {
            return;
        }
        if (serviceEvent == ServiceEvent.UP) {
            // In app-split mode, an UP event without app IDs reaches no listener.
            if (Instance.isAppSplit() && serviceInfo.getAppIds() == null)
                return;
            long startTime = System.currentTimeMillis();
            String ipPort = serviceInfo.getIp() + ":" + serviceInfo.getRpcPort();
            boolean isAlive = false;
            // Blocks the caller, probing once a second (1000*1000*1000 ns) for up to 180000 ms
            // (1000*60*3). On timeout it logs and no listener is told.
            while (true) {
                if (ServiceInfoManager.rpcPortNetTest(serviceInfo)) {
                    isAlive = true;
                    break;
                }
                LockSupport.parkNanos(1000*1000 * 1000);
                long currTime = System.currentTimeMillis();
                if (currTime - startTime > 1000 * 60 * 3) {
                    LOGGER.error("rpcPortNetTest error,instanceId={},ipPort:{}", serviceInfo.getInstanceId(), ipPort);
                    break;
                }
            }
            if (isAlive) {
                // One try covers the whole loop, so an exception skips the remaining listeners.
                // DOWN catches per listener instead.
                try {
                    for (ServiceEventListener tempListener : scene2eventListenerMap.values()) {
                        tempListener.serviceUp(serviceInfo);
                    }
                } catch (Exception e) {
                    LOGGER.error("fireServiceEvent#up error,instanceId={}", serviceInfo.getInstanceId());
                }
            }
        } else if (serviceEvent == ServiceEvent.DOWN) {

            for (ServiceEventListener tempListener : scene2eventListenerMap.values()) {
                try {
                    tempListener.serviceDown(serviceInfo);
                } catch (Exception ex) {
                    LOGGER.error("fireServiceEvent#down error,instanceId={}", serviceInfo.getInstanceId());
                }
            }
        }
    }

}
