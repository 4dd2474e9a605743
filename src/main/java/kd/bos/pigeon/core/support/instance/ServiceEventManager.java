/*
 * Routes service up/down events and service-info events to handlers registered per scene. Plain
 * listeners live in one map; a result registration stores the result and also adds a listener that
 * turns each UP into an ADD call on it. fireServiceEvent waits for the instance's RPC port to
 * answer before reporting UP, while DOWN goes straight to every listener; fireServiceInfoEvent
 * sends info directly to every stored result. A failing handler is logged and does not stop the
 * rest.
 */
package kd.bos.pigeon.core.support.instance;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;

import kd.bos.dc.utils.AccountUtils;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.pigeon.dispatch.support.DispatchExecutionEnvironmentManager;
import kd.bos.pigeon.elect.ElectorManager;

/**
 * 服务事件管理器
 * 
 *
 */
public class ServiceEventManager {

    private static final Log LOGGER = LogFactory.getLog(ServiceEventManager.class);

    private static final Map<String, ServiceEventListener> scene2eventListenerMap = new ConcurrentHashMap<>();

    /**
     * The first listener for a scene wins; a later one for the same scene is silently ignored.
     */
    public static void registerListener(String scene, ServiceEventListener listener) {
        scene2eventListenerMap.putIfAbsent(scene, listener);
    }

    /**
     * One result per scene, like the listeners. It gets every UP as ADD, and the master's CONFIRM
     * through fireServiceInfoEvent.
     */
    private static final Map<String, ServiceInfoEvent.Result<ServiceInfo>> scene2resultMap = new ConcurrentHashMap<>();

    public static void registerListener(String scene, ServiceInfoEvent.Result<ServiceInfo> result) {
        // Returning here keeps one wrapping listener per scene, matching the one stored result.
        if (scene2resultMap.putIfAbsent(scene, result) != null) {
            return;
        }
        registerListener(scene, new ServiceEventListener() {
            @Override
            public void serviceUp(ServiceInfo serviceInfo) {
                // The type is set before filter runs, so the filter already sees ADD.
                serviceInfo.setOperateType(ServiceInfoType.ADD);
                if (result.filter(serviceInfo)) {
                    result.invoke(serviceInfo);
                }
            }

            // DOWN events are not passed on to the result.
            @Override
            public void serviceDown(ServiceInfo serviceInfo) {
            }
        });
    }

    public static void fireServiceInfoEvent(ServiceInfo serviceInfo) {
        for (ServiceInfoEvent.Result<ServiceInfo> tempResult : scene2resultMap.values()) {
            try {
                if (tempResult.filter(serviceInfo)) {
                    tempResult.invoke(serviceInfo);
                }
            } catch (Exception e) {
                LOGGER.error("fireServiceInfoEvent error,instanceId={}", serviceInfo.getInstanceId(), e);
            }
        }
    }

    /**
     * This node became master: it leads a new epoch, and the dispatch environments run for every
     * account of the environment.
     */
    public static void signalTaskConsumer() {
        // Leadership is taken before the environments are started.
        ElectorManager.becomeLeader();
        DispatchExecutionEnvironmentManager.runEnv(AccountUtils.getAllAccountsOfCurrentEnv());
    }

    /**
     * Only the listener is removed; the scene's result stays in scene2resultMap, so
     * fireServiceInfoEvent still reaches it and a later result registration for that scene returns
     * early.
     */
    public static void removeListener(String scene) {
        scene2eventListenerMap.remove(scene);
    }

    public static void fireServiceEvent(ServiceEvent serviceEvent, ServiceInfo serviceInfo) {
        // With no listeners there is nothing to notify, so the port test and its wait are skipped.
        if (scene2eventListenerMap.size() == 0) {
            return;
        }
        if (serviceEvent == ServiceEvent.UP) {
            // In app-split mode an instance that reports no app ids is not announced.
            if (Instance.isAppSplit() && serviceInfo.getAppIds() == null)
                return;
            long startTime = System.currentTimeMillis();
            String ipPort = serviceInfo.getIp() + ":" + serviceInfo.getRpcPort();
            boolean isAlive = false;
            // Polls the RPC port about once a second: 1000*1000*1000 ns is 1 s, and the loop gives
            // up once more than 1000*60*3 = 180000 ms (3 minutes) have passed. This blocks the
            // calling thread for that whole time.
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
            // If the port never answered, no listener hears of the UP event.
            if (isAlive) {
                // Each listener is tried on its own, as for DOWN, so one failure skips no other.
                for (ServiceEventListener tempListener : scene2eventListenerMap.values()) {
                    try {
                        tempListener.serviceUp(serviceInfo);
                    } catch (Exception e) {
                        LOGGER.error("fireServiceEvent#up error,instanceId={}", serviceInfo.getInstanceId(), e);
                    }
                }
            }
        } else if (serviceEvent == ServiceEvent.DOWN) {

            for (ServiceEventListener tempListener : scene2eventListenerMap.values()) {
                try {
                    tempListener.serviceDown(serviceInfo);
                } catch (Exception ex) {
                    LOGGER.error("fireServiceEvent#down error,instanceId={}", serviceInfo.getInstanceId(), ex);
                }
            }
        }
    }

}
