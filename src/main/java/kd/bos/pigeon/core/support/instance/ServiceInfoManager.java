/*
 * Keeps an in-memory registry of reachable RPC service instances, indexed by instance id and by
 * app id and rebuilt from the cluster's node data. A watch on the monitor path records instances
 * that go down or come back and queues a refresh. Every load and refresh runs on a single-thread
 * pipe, and a counter drops queued refreshes that newer ones supersede. Each rebuild probes
 * instances with a TCP connect and then a "ping" RPC, publishes new maps by swapping the atomic
 * references, and fires UP or DOWN events for the difference. Instances that fail are retried in
 * the background, while election roles recorded through confirm are attached when callers ask for
 * leader, slave or candidate sets.
 */
package kd.bos.pigeon.core.support.instance;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Collectors;

import kd.bos.framework.instance.ClusterInstances;
import kd.bos.framework.zoowhisper.NodeChangeListener;
import kd.bos.framework.zoowhisper.ZooEventifyCenter;
import kd.bos.framework.zoowhisper.ZooEventifyCenterFactory;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.pigeon.core.constant.PigeonConstant;
import kd.bos.pigeon.core.support.PigeonRequestContextUtil;
import kd.bos.pigeon.elect.ElectorDTO;
import kd.bos.pigeon.elect.ElectorManager;
import kd.bos.pigeon.elect.ElectorRole;
import kd.bos.service.invoke.endpoint.EndPointInvokeServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CoreConstants;
import kd.bos.util.JSONUtils;
import kd.bos.util.LRUCacheMap;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.StringUtils;

/**
 * All state is static; readers take whichever map a reference holds at call time, and the pipe
 * thread is the only writer of the two registry references.
 */
public class ServiceInfoManager {

    private final static Log LOGGER = LogFactory.getLog(ServiceInfoManager.class);

    /**
     * Fires service events off the pipe thread, so a slow listener does not hold up later
     * refreshes.
     */
    private final static ThreadPool threadPool = ThreadPools.newFixedThreadPool("PigeonServiceInfoManagerThread-", 2);
    /**
     * The pipe: its single thread runs loads, refreshes and background checks one at a time, in
     * submission order.
     */
    private final static ThreadPool serviceInfoChangeThreadPool = ThreadPools.newFixedThreadPool("PigeonServiceInfoChange-", 1);
    /**
     * key:instanceId
     */
    private final static AtomicReference<Map<String, ServiceInfo>> instanceId2serviceInfoMap = new AtomicReference<>(new ConcurrentHashMap<>());
    /**
     * key:appId
     */
    private final static AtomicReference<Map<String, Set<ServiceInfo>>> appId2serviceInfoSetMap = new AtomicReference<>(new ConcurrentHashMap<>());
    /**
     * Instance ids whose last probe succeeded; only true is ever stored. A true entry lets
     * updateNetAvailable skip probing, and notifyServiceEvent removes it when the instance goes
     * DOWN.
     */
    private final static LRUCacheMap<String, Boolean> instanceId2ServiceRpcStatus = new LRUCacheMap<>(500);
    /**
     * Ids the watch reported with an empty value; probe loops stop waiting for them, and a later
     * non-empty value removes the entry.
     */
    private final static LRUCacheMap<String, Boolean> downInstanceIdCache = new LRUCacheMap<>(500);
    /**
     * Instances that failed the probe in the latest rebuild that had failures; the whole map is
     * replaced by each such rebuild.
     */
    private final static Map<String, ServiceInfo> backgroundCheckServiceInfoMap = new ConcurrentHashMap<>();
    /**
     * Remaining background rounds: each rebuild with failures sets it to 300, each round
     * decrements it, and below zero no more rounds are scheduled.
     */
    private final static AtomicInteger backgroundCheckTimes = new AtomicInteger();
    /**
     * Generation counter for background checks; a queued check runs only if no newer one was
     * scheduled after it.
     */
    private final static AtomicInteger backgroundCheckCount = new AtomicInteger();
    /**
     * Election roles by instanceId, so they survive the refreshes of the service infos.
     */
    private final static Map<String, ElectorDTO> instanceId2electorDTOMap = new ConcurrentHashMap<>();
    /**
     * This node's own entry, set while parsing node data when an id matches
     * Instance.getInstanceId(); probes of this id return true without using the network.
     */
    private static ServiceInfo currServiceInfo;
    private static final AtomicBoolean isServiceObserverInit = new AtomicBoolean(false);
    /**
     * Generation counter for refreshes. Each request increments it and captures the value, and the
     * queued task rebuilds only if the counter is unchanged: three quick events taking 5, 6 and 7
     * leave tasks 5 and 6 seeing 7, so only the last rebuilds.
     */
    private static final AtomicInteger onChangeCount = new AtomicInteger();

    public static void initServiceInfoObserver() {
        // compareAndSet makes any later or concurrent call a no-op, so the watch is registered
        // once.
        if (isServiceObserverInit.compareAndSet(false, true)) {
            ZooEventifyCenter messageCenter = ZooEventifyCenterFactory.getMessageCenter();
            messageCenter.addWatch("configUrl", CoreConstants.MONITORROOTPATH, new NodeChangeListener() {
                @Override
                public void onChange(String key, String value) {
                    // An empty value means the node was removed.
                    boolean down = StringUtils.isEmpty(value);
                    LOGGER.info("onChange {} {}", key, down ? "down" : "update");
                    // The instance id is the key's text before the first "(", or the whole key if
                    // there is none.
                    String instanceId = key.split("\\(")[0];
                    // The down cache is written here on the watcher thread, not in the queued
                    // task, so probe loops already running in the pipe see it and stop waiting for
                    // that instance.
                    if (down)
                        downInstanceIdCache.put(instanceId, true);
                    else downInstanceIdCache.remove(instanceId);
                    int flag = onChangeCount.incrementAndGet();
                    runInPipe(() -> {
                        if (flag == onChangeCount.get())
                            updateServiceInfo(true);
                    });
                }
            });
            // The watch is registered before the load, so changes during loading queue a refresh
            // behind it; the caller blocks through the probe waits, which are at least 30 s plus 5
            // s in the worst case.
            syncRunInPipe(ServiceInfoManager::initServiceInfo);
        }
    }

    /**
     * Waits behind any queued pipe tasks and returns only once this rebuild has finished.
     */
    public static void syncNotifyUpdateServiceInfo(boolean notifyServiceEventEnable) {
        syncRunInPipe(() -> updateServiceInfo(notifyServiceEventEnable));
    }

    /**
     * Returns at once; if several requests queue before the pipe reaches them, only the last one
     * rebuilds.
     */
    public static void asyncNotifyUpdateServiceInfo(boolean notifyServiceEventEnable) {
        int flag = onChangeCount.incrementAndGet();
        runInPipe(() -> {
            if (flag == onChangeCount.get())
                updateServiceInfo(notifyServiceEventEnable);
        });
    }

    private static void runInPipe(Runnable runnable) {
        serviceInfoChangeThreadPool.execute(runnable);
    }

    private static void syncRunInPipe(Runnable runnable) {
        // submit wraps the task so that future.get waits for it to finish; exceptions from the
        // task or from the wait are ignored and the caller just returns.
        Future<Boolean> future = serviceInfoChangeThreadPool.submit(() -> {
            runnable.run();
            return true;
        });
        try {
            future.get();
        } catch (Exception ignored) {
        }
    }

    /**
     * 获取所有服务信息并缓存
     */
    private static void initServiceInfo() {
        LOGGER.info("initServiceInfo start");
        // null means the node data could not be parsed; the maps then stay as they were.
        Map<String, ServiceInfo> allOriginServiceInfos = getAllOriginServiceInfos();
        if (allOriginServiceInfos == null)
            return;
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("getAllOriginServiceInfos,allOriginServiceInfos:{}", allOriginServiceInfos);
        serviceInfoFirstInit(allOriginServiceInfos);
        // Queued behind this task, so it runs after the load returns and diffs against the maps
        // just published; instances found during the load fire no UP event, only ones found later
        // do.
        asyncNotifyUpdateServiceInfo(true);
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("initServiceInfo,appId2serviceInfoSetMap:{}", appId2serviceInfoSetMap);
        LOGGER.info("initServiceInfo end");
    }

    private static Map<String, ServiceInfo> getAllOriginServiceInfos() {
        // Read outside the try, so a failure here reaches the caller instead of returning null.
        Map<String, String> nodesMap = ClusterInstances.getAllOriginNodesString();
        try {
            Map<String, ServiceInfo> innerMap = new ConcurrentHashMap<>();
            for (Map.Entry<String, String> entry : nodesMap.entrySet()) {
                ServiceInfo tempServiceInfo = JSONUtils.cast(entry.getValue(), ServiceInfo.class, true);
                // In local-server standalone or cluster mode, only nodes on this machine's IP
                // address are kept.
                if ((PigeonConstant.LOCAL_SERVER_STANDALONE || PigeonConstant.LOCAL_SERVER_CLUSTER)
                        && !NetAddressUtils.getLocalIpAddress().equals(tempServiceInfo.getIp()))
                    continue;
                // Gateways and nodes without an RPC port are left out, since they cannot be
                // probed.
                if (tempServiceInfo.isGateWay() || StringUtils.isEmpty(tempServiceInfo.getRpcPort()))
                    continue;
                innerMap.put(tempServiceInfo.getInstanceId(), tempServiceInfo);
                // If this node is absent, currServiceInfo keeps its previous value.
                if (tempServiceInfo.getInstanceId().equals(Instance.getInstanceId()))
                    currServiceInfo = tempServiceInfo;
            }
            return innerMap;
        } catch (Exception e) {
            // One node that fails to parse discards the whole result.
            LOGGER.error("getAllOriginServiceInfos error", e);
        }
        return null;
    }

    /**
     * 服务初始化
     */
    private static void serviceInfoFirstInit(Map<String, ServiceInfo> innerInstanceId2serviceInfoMap) {
        // Both maps are built in new objects and published together at the end, so readers see
        // either the old maps or the complete new ones.
        Map<String, ServiceInfo> newInstanceId2serviceInfoMap = new ConcurrentHashMap<>();
        pigeonServiceInfoFirstInit(newInstanceId2serviceInfoMap, innerInstanceId2serviceInfoMap);
        executionServiceInfoFirstInit(newInstanceId2serviceInfoMap, innerInstanceId2serviceInfoMap);
        Map<String, Set<ServiceInfo>> newAppId2serviceInfoSetMap = new ConcurrentHashMap<>();
        for (Map.Entry<String, ServiceInfo> entry : newInstanceId2serviceInfoMap.entrySet()) {
            ServiceInfo tempServiceInfo = entry.getValue();
            // Without app split, every instance goes under the single key "all"; with it, under
            // each of its app ids, so an instance without app ids is found by instance id but in
            // no app set.
            if (!Instance.isAppSplit()) {
                Set<ServiceInfo> tempServiceInfoSet = newAppId2serviceInfoSetMap.computeIfAbsent("all", key -> new HashSet<>());
                tempServiceInfoSet.add(tempServiceInfo);
            } else {
                String[] tempAppIdArray = tempServiceInfo.getAppIds();
                if (tempAppIdArray != null && tempAppIdArray.length > 0) {
                    for (String tempAppId : tempAppIdArray) {
                        Set<ServiceInfo> tempServiceInfoSet = newAppId2serviceInfoSetMap.computeIfAbsent(tempAppId, key -> new HashSet<>());
                        tempServiceInfoSet.add(tempServiceInfo);
                    }
                }
            }
        }
        instanceId2serviceInfoMap.set(newInstanceId2serviceInfoMap);
        appId2serviceInfoSetMap.set(newAppId2serviceInfoSetMap);
    }

    private static void pigeonServiceInfoFirstInit(Map<String, ServiceInfo> newInstanceId2serviceInfoMap, Map<String, ServiceInfo> innerInstanceId2serviceInfoMap) {
        // A count below 1 skips pigeon probing entirely; those instances join at the refresh
        // queued after loading.
        int slaveNum = PigeonConstant.ELECTOR_SLAVE_NUMBER_VALUE;
        if (slaveNum < 1)
            return;
        Set<ServiceInfo> pigeonServiceInfoSet = new HashSet<>(innerInstanceId2serviceInfoMap.size());
        // With app split, the candidates are instances listing "pigeon"; otherwise every instance,
        // this node included.
        if (Instance.isAppSplit()) {
            for (Map.Entry<String, ServiceInfo> tempEntry : innerInstanceId2serviceInfoMap.entrySet()) {
                ServiceInfo tempServiceInfo = tempEntry.getValue();
                if (tempServiceInfo.getAppIds() == null || !(tempServiceInfo.getAppIds().length > 0)
                        || !Arrays.asList(tempServiceInfo.getAppIds()).contains("pigeon"))
                    continue;
                pigeonServiceInfoSet.add(tempServiceInfo);
            }
        } else {
            for (Map.Entry<String, ServiceInfo> tempEntry : innerInstanceId2serviceInfoMap.entrySet()) {
                ServiceInfo tempServiceInfo = tempEntry.getValue();
                pigeonServiceInfoSet.add(tempServiceInfo);
            }
        }
        if (pigeonServiceInfoSet.size() == 0)
            return;
        int netAvailablePigeonSize = 0;
        int maxSlaveWaitTime = 60;
        int currWaitTime = 0;
        // The loop ends when every candidate has answered or been reported down, when at least
        // slaveNum are reachable, or after 60 rounds; the rest are left to the update queued after
        // init. Each round sleeps 500 ms, so 60 rounds is at least 30 s, plus up to 1 s connect
        // timeout per failing candidate.
        while (pigeonServiceInfoSet.size() != 0 && netAvailablePigeonSize < slaveNum && currWaitTime < maxSlaveWaitTime) {
            for (Iterator<ServiceInfo> iterator = pigeonServiceInfoSet.iterator(); iterator.hasNext(); ) {
                ServiceInfo tempServiceInfo = iterator.next();
                // A reachable candidate is published and counts toward slaveNum; once slaveNum is
                // reached, the candidates still unprobed stay out until a later refresh.
                if (rpcPortNetTest(tempServiceInfo)) {
                    iterator.remove();
                    netAvailablePigeonSize++;
                    newInstanceId2serviceInfoMap.put(tempServiceInfo.getInstanceId(), tempServiceInfo);
                } else {
                    // An unreachable candidate is retried next round unless the watch has reported
                    // it down.
                    Boolean isdown = downInstanceIdCache.getOrDefault(tempServiceInfo.getInstanceId(), false);
                    if (Boolean.TRUE.equals(isdown))
                        iterator.remove();
                }
            }
            currWaitTime++;
            // The pause is skipped once no candidates remain, so the loop ends at once.
            if (pigeonServiceInfoSet.size() != 0)
                LockSupport.parkNanos(1000000 * 500L);
        }
    }

    /**
     * Probes every instance except this node that does not list "pigeon", or every other instance
     * without app split. There is no reachable-count target, so it waits for all of them for up to
     * 10 rounds with 500 ms pauses, and anything still unreachable waits for the refresh queued
     * after loading.
     */
    private static void executionServiceInfoFirstInit(Map<String, ServiceInfo> newInstanceId2serviceInfoMap, Map<String, ServiceInfo> innerInstanceId2serviceInfoMap) {
        Set<ServiceInfo> executionServiceInfoSet = new HashSet<>(innerInstanceId2serviceInfoMap.size());
        String myInstanceId = Instance.getInstanceId();
        if (Instance.isAppSplit()) {
            for (Map.Entry<String, ServiceInfo> tempEntry : innerInstanceId2serviceInfoMap.entrySet()) {
                ServiceInfo tempServiceInfo = tempEntry.getValue();
                if (tempServiceInfo.getInstanceId().equals(myInstanceId))
                    continue;
                if (tempServiceInfo.getAppIds() == null || !(tempServiceInfo.getAppIds().length > 0) || Arrays.asList(tempServiceInfo.getAppIds()).contains("pigeon"))
                    continue;
                executionServiceInfoSet.add(tempServiceInfo);
            }
        } else {
            for (Map.Entry<String, ServiceInfo> tempEntry : innerInstanceId2serviceInfoMap.entrySet()) {
                ServiceInfo tempServiceInfo = tempEntry.getValue();
                if (tempServiceInfo.getInstanceId().equals(myInstanceId))
                    continue;
                executionServiceInfoSet.add(tempServiceInfo);
            }
        }
        int maxSlaveWaitTime = 10;
        int currWaitTime = 0;
        while (executionServiceInfoSet.size() != 0 && (currWaitTime < maxSlaveWaitTime)) {
            for (Iterator<ServiceInfo> iterator = executionServiceInfoSet.iterator(); iterator.hasNext(); ) {
                ServiceInfo tempServiceInfo = iterator.next();
                if (rpcPortNetTest(tempServiceInfo)) {
                    iterator.remove();
                    newInstanceId2serviceInfoMap.put(tempServiceInfo.getInstanceId(), tempServiceInfo);
                } else {
                    Boolean isdown = downInstanceIdCache.getOrDefault(tempServiceInfo.getInstanceId(), false);
                    if (Boolean.TRUE.equals(isdown))
                        iterator.remove();
                }
            }
            currWaitTime++;
            if (executionServiceInfoSet.size() != 0)
                LockSupport.parkNanos(1000000 * 500L);
        }
    }

    private static void updateServiceInfo(boolean notifyServiceEventEnable) {
        try {
            Map<String, ServiceInfo> allOriginServiceInfos = getAllOriginServiceInfos();
            if (allOriginServiceInfos == null)
                return;
            // Copied before updateNetAvailable swaps in the new map, so the diff compares the maps
            // from before and after this rebuild.
            Map<String, ServiceInfo> oldInstanceId2serviceInfoMap = new HashMap<>(instanceId2serviceInfoMap.get());
            updateNetAvailable(allOriginServiceInfos);
            // With false, the maps are still replaced but no events fire.
            if (notifyServiceEventEnable)
                notifyServiceEvent(oldInstanceId2serviceInfoMap, instanceId2serviceInfoMap.get());
        } catch (Exception e) {
            LOGGER.error("updateServiceInfo error", e);
        }
    }

    private static void updateNetAvailable(Map<String, ServiceInfo> innerInstanceId2serviceInfoMap) {
        try {
            Map<String, ServiceInfo> newInstanceId2serviceInfoMap = new ConcurrentHashMap<>();
            Map<String, Set<ServiceInfo>> newAppId2serviceInfoSetMap = new ConcurrentHashMap<>();
            // Copied so successes can be removed while iterating, leaving only the failures.
            Map<String, ServiceInfo> copyInnerInstanceId2serviceInfoMap = new HashMap<>(innerInstanceId2serviceInfoMap);
            for (Iterator<Map.Entry<String, ServiceInfo>> iterator = copyInnerInstanceId2serviceInfoMap.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, ServiceInfo> tempEntry = iterator.next();
                String tempInstanceId = tempEntry.getKey();
                ServiceInfo tempServiceInfo = tempEntry.getValue();
                Boolean cacheStatus = instanceId2ServiceRpcStatus.get(tempInstanceId);
                // A cached success skips the socket probe, so an instance once reachable stays
                // listed without re-probing until it leaves the node data and its DOWN event
                // clears the cache.
                if ((cacheStatus != null && cacheStatus) || rpcPortNetTest(tempServiceInfo)) {
                    newInstanceId2serviceInfoMap.put(tempInstanceId, tempServiceInfo);
                    iterator.remove();
                }
            }
            // Failures replace the background set and reset its budget to 300 rounds; instances
            // from earlier failures missing here are no longer retried.
            if (!copyInnerInstanceId2serviceInfoMap.isEmpty()) {
                LOGGER.info("net check error, delay check again. instanceIds:{}", copyInnerInstanceId2serviceInfoMap.keySet());
                backgroundCheckTimes.set(300);
                backgroundCheckServiceInfoMap.clear();
                backgroundCheckServiceInfoMap.putAll(copyInnerInstanceId2serviceInfoMap);
                notifyCheckNetAvailableBackground();
            }
            for (Map.Entry<String, ServiceInfo> entry : newInstanceId2serviceInfoMap.entrySet()) {
                ServiceInfo tempServiceInfo = entry.getValue();
                if (!Instance.isAppSplit()) {
                    Set<ServiceInfo> tempServiceInfoSet = newAppId2serviceInfoSetMap.computeIfAbsent("all", key -> new HashSet<>());
                    tempServiceInfoSet.add(tempServiceInfo);
                } else {
                    String[] tempAppIdArray = tempServiceInfo.getAppIds();
                    if (tempAppIdArray != null && tempAppIdArray.length > 0) {
                        for (String tempAppId : tempAppIdArray) {
                            Set<ServiceInfo> tempServiceInfoSet = newAppId2serviceInfoSetMap.computeIfAbsent(tempAppId, key -> new HashSet<>());
                            tempServiceInfoSet.add(tempServiceInfo);
                        }
                    }
                }
            }
            // If anything above throws, neither reference is swapped and the previous maps stay.
            instanceId2serviceInfoMap.set(newInstanceId2serviceInfoMap);
            appId2serviceInfoSetMap.set(newAppId2serviceInfoSetMap);
        } catch (Exception e) {
            LOGGER.error("updateNetAvailableServiceError", e);
        }

    }

    private static void notifyCheckNetAvailableBackground() {
        // Once the budget has gone below zero, nothing is scheduled until a rebuild with failures
        // resets it.
        if (backgroundCheckTimes.get() < 0)
            return;
        int flag = backgroundCheckCount.incrementAndGet();
        runInPipe(() -> {
            if (flag == backgroundCheckCount.get())
                checkNetAvailableBackground();
        });
    }

    private static void checkNetAvailableBackground() {
        // Decrementing first gives exactly 300 rounds from a budget of 300, running at 299 down to
        // 0 and stopping at -1.
        if (backgroundCheckTimes.decrementAndGet() < 0)
            return;
        try {
            Set<String> keySet = backgroundCheckServiceInfoMap.keySet();
            if (keySet.isEmpty())
                return;
            for (String tempInstanceId : keySet) {
                ServiceInfo tempServiceInfo = backgroundCheckServiceInfoMap.get(tempInstanceId);
                if (tempServiceInfo == null)
                    continue;
                Boolean isdown = downInstanceIdCache.getOrDefault(tempInstanceId, false);
                Boolean cacheStatus = instanceId2ServiceRpcStatus.getOrDefault(tempInstanceId, false);
                // An instance is resolved if it was reported down, has a cached success, or passes
                // the probe now. Each resolution queues a refresh, but since they all queue behind
                // this task, two resolved in one round still yield one rebuild.
                if ((isdown || cacheStatus || rpcPortNetTest(tempServiceInfo))) {
                    backgroundCheckServiceInfoMap.remove(tempInstanceId);
                    asyncNotifyUpdateServiceInfo(true);
                }
            }
            // After the pause, the check requeues itself behind any refreshes it queued, so those
            // run between rounds.
            if (!backgroundCheckServiceInfoMap.isEmpty())
                LockSupport.parkNanos(1000000 * 500L);
            if (!backgroundCheckServiceInfoMap.isEmpty())
                notifyCheckNetAvailableBackground();
        } catch (Exception e) {
            LOGGER.error("checkNetAvailableBackgroundError", e);
        }
    }

    static boolean rpcPortNetTest(ServiceInfo serviceInfo) {
        // This node counts as reachable without a network check.
        if (currServiceInfo != null && Objects.equals(serviceInfo.getInstanceId(), currServiceInfo.getInstanceId()))
            return true;
        boolean flag = false;
        // An empty port gives false and logs nothing.
        if (!StringUtils.isEmpty(serviceInfo.getRpcPort())) {
            try (Socket socket = new Socket()) {
                // Connects with a 1000 ms timeout and sends the ping only if the connect succeeds;
                // a non-numeric port, refused connection or timeout throws and gives false. Only
                // success is written to the status cache.
                socket.connect(new InetSocketAddress(serviceInfo.getIp(), Integer.parseInt(serviceInfo.getRpcPort())), 1000);
                try {
                    if (pingPongTest(serviceInfo.getIp(), serviceInfo.getRpcPort(), serviceInfo.getInstanceId())) {
                        flag = true;
                        instanceId2ServiceRpcStatus.put(serviceInfo.getInstanceId(), true);
                    }
                } catch (Exception ignored) {
                }
            } catch (Exception ignored) {
            }
            LOGGER.info("rpcPortNetTest {}:{} {}:{}", flag ? "ok" : "error", serviceInfo.getInstanceId(), serviceInfo.getIp(), serviceInfo.getRpcPort());
        }
        return flag;
    }

    public static boolean pingPongTest(String ip, String rpcPort, String instanceId) {
        if (currServiceInfo != null && Objects.equals(instanceId, currServiceInfo.getInstanceId()))
            return true;
        boolean flag = false;
        try {
            // A request context is created on the calling thread before the remote call.
            PigeonRequestContextUtil.createRpcRequestContext();
            Object pingResult = EndPointInvokeServiceHelper.invoke(ip, rpcPort, "kd.bos.pigeon.elect.ElectorService",
                    "ping", new Object[]{instanceId});
            // Only a result whose text is exactly "pong" counts; null, other values and exceptions
            // give false.
            if (pingResult != null && pingResult.toString().equals("pong")) {
                flag = true;
            }
        } catch (Exception ignored) {
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("ping-pong test {}:{} {}", flag ? "ok" : "error", instanceId, ip + ":" + rpcPort);
        }
        return flag;
    }

    private static void notifyServiceEvent(Map<String, ServiceInfo> oldInnerInstanceId2serviceInfoMap, Map<String, ServiceInfo> newInnerInstanceId2serviceInfoMap) {
        Set<String> newInstanceIdSet = newInnerInstanceId2serviceInfoMap.keySet();
        Set<String> oldInstanceIdSet = oldInnerInstanceId2serviceInfoMap.keySet();
        // DOWN goes to ids present before but not now, sent with their old info. Their cached
        // success is cleared, so if they return they must pass a real probe.
        Set<String> downInstanceIdSet = oldInstanceIdSet.stream().filter(e -> !newInstanceIdSet.contains(e)).collect(Collectors.toCollection(HashSet::new));
        if (downInstanceIdSet.size() > 0) {
            for (String tempInstanceId : downInstanceIdSet) {
                threadPool.execute(() -> ServiceEventManager.fireServiceEvent(ServiceEvent.DOWN, oldInnerInstanceId2serviceInfoMap.get(tempInstanceId)));
                instanceId2ServiceRpcStatus.remove(tempInstanceId);
            }
        }
        // UP goes to ids new in this rebuild; ids in both maps fire nothing even if their info
        // changed. With two event threads, listeners may see events out of order.
        Set<String> upInstanceIdSet = newInstanceIdSet.stream().filter(e -> !oldInstanceIdSet.contains(e)).collect(Collectors.toCollection(HashSet::new));
        if (upInstanceIdSet.size() > 0) {
            for (String tempInstanceId : upInstanceIdSet)
                threadPool.execute(() -> ServiceEventManager.fireServiceEvent(ServiceEvent.UP, newInnerInstanceId2serviceInfoMap.get(tempInstanceId)));
        }
    }

    public static Set<ServiceInfo> getServiceInfoSetByAppId(String appId) {
        // null when no instance lists the app id; without app split only the key "all" is filled.
        return appId2serviceInfoSetMap.get().get(appId);
    }

    public static ServiceInfo getServiceInfoByInstanceId(String instanceId) {
        return instanceId2serviceInfoMap.get().get(instanceId);
    }

    public static ServiceInfo getCurrServiceInfo() {
        return currServiceInfo;
    }

    public static Set<ServiceInfo> getCopyAllServiceInfoSet() {
        Map<String, ServiceInfo> infoMap = instanceId2serviceInfoMap.get();
        // Built from the map current at call time, so later rebuilds do not change the returned
        // set.
        Set<ServiceInfo> allServiceInfoSet = new HashSet<>(infoMap.size() * 2);
        Collection<ServiceInfo> serviceInfoCollection = infoMap.values();
        allServiceInfoSet.addAll(serviceInfoCollection);
        return allServiceInfoSet;
    }

    /**
     * Records the role carried by the service info.
     */
    public static void confirm(ServiceInfo serviceInfo) {
        // A null role is ignored, so any role recorded earlier for the instance stays.
        if (serviceInfo.getElectorDTO() != null) {
            instanceId2electorDTOMap.put(serviceInfo.getInstanceId(), serviceInfo.getElectorDTO());
        }
    }

    /**
     * This node's service info while it is master, else empty.
     */
    public static Set<ServiceInfo> getLeaderServiceInfo() {
        Set<ServiceInfo> leaderServiceInfoSet = new HashSet<>(2);
        // Read once into a local, so the null check and the use see the same object even if a
        // rebuild replaces currServiceInfo.
        ServiceInfo tempServiceInfo = currServiceInfo;
        if (tempServiceInfo != null && ElectorManager.getCurrRole() == ElectorRole.LEADER) {
            // If no role has been recorded for this node, a default one is stored and attached to
            // the shared entry.
            tempServiceInfo.setElectorDTO(instanceId2electorDTOMap.computeIfAbsent(tempServiceInfo.getInstanceId(), key -> new ElectorDTO.Builder().build()));
            leaderServiceInfoSet.add(tempServiceInfo);
        }
        return leaderServiceInfoSet;
    }

    public static Set<ServiceInfo> getSlaveServiceInfo() {
        return getServiceInfoSetByRole(ElectorRole.SLAVE);
    }

    public static Set<ServiceInfo> getCandidateServiceInfo() {
        return getServiceInfoSetByRole(ElectorRole.CANDIDATE);
    }

    /**
     * The known instances whose recorded role is the given one.
     */
    private static Set<ServiceInfo> getServiceInfoSetByRole(ElectorRole role) {
        Set<ServiceInfo> serviceInfoSet = new HashSet<>();
        // Only instances in the current registry are considered; roles recorded for ids no longer
        // listed are ignored.
        for (ServiceInfo tempServiceInfo : instanceId2serviceInfoMap.get().values()) {
            ElectorDTO tempElectorDTO = instanceId2electorDTOMap.get(tempServiceInfo.getInstanceId());
            if (tempElectorDTO != null && tempElectorDTO.getRole() == role) {
                // The role is set on the shared ServiceInfo object, not on a copy.
                tempServiceInfo.setElectorDTO(tempElectorDTO);
                serviceInfoSet.add(tempServiceInfo);
            }
        }
        return serviceInfoSet;
    }
}
