/*
 * Runs the Pigeon message queue's lifecycle: start() returns early unless the queue type is pigeon
 * or unset and this node hosts the pigeon app. Otherwise it registers a dispatch environment for
 * each ServiceLoader implementation and hands the election setup to a one-shot timer thread. That
 * thread waits for the local RPC port, starts the shared elector, and registers a service-info
 * listener. The listener uses ElectorManager to decide roles on ADD and CONFIRM events, then calls
 * notifyElectorResult on other nodes: slaves on the listener's thread, candidates on a one-thread
 * pool. stop() asks each scheduler service to stop for each account.
 */
package kd.bos.pigeon.core;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.LockSupport;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.elect.ElectFactory;
import kd.bos.elect.Elector;
import kd.bos.framework.lifecycle.Service;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.support.QueueManager;
import kd.bos.mservice.config.MserviceAssemblyConfig;
import kd.bos.pigeon.core.constant.PigeonConstant;
import kd.bos.pigeon.core.data.PigeonMessageDTO;
import kd.bos.pigeon.core.sch.PigeonSchService;
import kd.bos.pigeon.core.support.PigeonRequestContextUtil;
import kd.bos.pigeon.core.support.instance.ServiceEventManager;
import kd.bos.pigeon.core.support.instance.ServiceInfo;
import kd.bos.pigeon.core.support.instance.ServiceInfoEvent;
import kd.bos.pigeon.core.support.instance.ServiceInfoManager;
import kd.bos.pigeon.core.support.instance.ServiceInfoType;
import kd.bos.pigeon.dispatch.support.DispatchExecutionEnvironment;
import kd.bos.pigeon.dispatch.support.DispatchExecutionEnvironmentService;
import kd.bos.pigeon.elect.ElectorDTO;
import kd.bos.pigeon.elect.ElectorManager;
import kd.bos.pigeon.elect.ElectorRole;
import kd.bos.pigeon.elect.ElectorService;
import kd.bos.service.invoke.endpoint.EndPointInvokeServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.WebPortUtil;

/**
 * <p>Pigeon消息队列的生命周期服务：初始化调度环境，并在服务端口就绪后参与选举。</p>
 */
public class PigeonService implements Service {
    private static final Log LOGGER = LogFactory.getLog(PigeonService.class);
    /**
     * One worker thread shared by asyncBroadcastCandidate and asyncNotifyCandidate, so candidate
     * notifications run one at a time, in the order they were submitted, off the listener's
     * thread.
     */
    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("PigeonServiceElectNotify", 1);

    /**
     * Set at the very top of start(), before any early return, so isStarted() reports true even
     * when this node skips the election; stop() does not clear it.
     */
    private boolean isStarted;

    /**
     * Static and true by default; start() sets it to false on each path where this node declines
     * to join the election.
     */
    private static boolean isCandidate = true;

    @Override
    public String getName() {
        return "PigeonService";
    }

    @Override
    public void start() {
        this.isStarted = true;
        //如果全局消息队列不是pigeon，则不需要选举后，直接返回
        String mqType = QueueManager.getMQType("demo");
        // A null queue type is treated like pigeon and falls through to the checks below; only a
        // non-null, different type skips everything.
        if (mqType != null && !mqType.equals("pigeon")) {
            return;
        }
        //如果当前节点不包含pigeon应用，则不参与选举，直接返回
        boolean isAppSplit = Instance.isAppSplit();
        if (isAppSplit) {
            // A null app id array excludes the node. An empty array passes, because the contains
            // test only runs when length > 0. For example, ["pigeon","x"] continues and ["x"]
            // returns.
            if (Instance.getAppIds() == null) {
                isCandidate = false;
                return;
            }
            if (Instance.getAppIds().length > 0
                    && !Arrays.asList(Instance.getAppIds()).contains("pigeon")) {
                isCandidate = false;
                return;
            }
        } else {
            // Without app splitting, only a standalone web node is excluded; any other node
            // continues.
            if (Instance.isStandaloneWebNode()) {
                isCandidate = false;
                return;
            }
        }
        //初始化消息队列的数据源QueueSource
        initDispatchScheduleEnv();

        //延迟启动选举
        Timer timer = new Timer("PigeonServiceInit");
        // Runs once, after ELECTOR_WAIT_TIME_VALUE ms, on the timer's own thread, so start()
        // returns without waiting for the port. The timer is cancelled in its task, so its thread
        // ends once the task is done.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                //等待当前服务端口可连接
                waitForServiceReady();
                //先初始化service信息观测者
                ServiceInfoManager.initServiceInfoObserver();
                //初始化选举模块
                initElector();
                //初始化Service信息监听
                initServiceInfoListener();
            }
        }, PigeonConstant.ELECTOR_WAIT_TIME_VALUE);
    }

    /**
     * Polls the local RPC port up to 300 times, with a 1 s connect timeout and a 1 s park after
     * each failure, so it gives up after roughly 300 to 600 s. It returns silently either way, and
     * the caller then starts the election whether or not the port ever answered.
     */
    private void waitForServiceReady() {
        //检测当前服务已经启动
        String ip = NetAddressUtils.getLocalIpAddress();
        // A bare IPv6 literal such as ::1 becomes [::1]; an address that already starts with a
        // bracket is left alone.
        if (NetAddressUtils.isPreferIPv6() && !ip.startsWith("[")) {
            ip = "[" + ip + "]";
        }
        String port;
        // Port by RPC type: dubbo uses dubbo.protocol.port, default 20880; feign uses the web
        // port; assembly tries monitor.custom.rpc.port, then the dubbo port, then 20880; any other
        // type tries monitor.custom.rpc.port, then the web port.
        if ("dubbo".equals(MserviceAssemblyConfig.getMserviceRpcType())) {
            port = System.getProperty("dubbo.protocol.port", "20880");
        } else if ("feign".equals(MserviceAssemblyConfig.getMserviceRpcType())) {
            port = WebPortUtil.getWebPort(WebPortUtil.getServerPort());
        } else if ("assembly".equals(MserviceAssemblyConfig.getMserviceRpcType())) {
            port = System.getProperty("monitor.custom.rpc.port", System.getProperty("dubbo.protocol.port", "20880"));
        } else {
            port = System.getProperty("monitor.custom.rpc.port", WebPortUtil.getWebPort(WebPortUtil.getServerPort()));
        }
        boolean connectOk = false;
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(ip, Integer.parseInt(port)), 1000);
                // Reaching this line means connect succeeded; try-with-resources closes the probe
                // socket right away.
                connectOk = true;
            } catch (IOException ignored) {
            }
            if (connectOk) {
                break;
            }
            // 1000 × 1000 × 1000 ns is a one-second pause before the next attempt.
            LockSupport.parkNanos(1000L * 1000 * 1000);
        }
    }

    /**
     * 初始化消息队列的数据源QueueSource
     */
    private void initDispatchScheduleEnv() {
        //通过ServiceLoader加载META-INF/services/kd.bos.pigeon.dispatch.support.DispatchExecutionEnvironmentService
        //扫描子类，按业务类型初始化QueueSource
        for (DispatchExecutionEnvironmentService tempEnvironmentService : ServiceLoader.load(DispatchExecutionEnvironmentService.class)) {
            // One environment per loaded implementation, keyed by its bizType and given its source
            // function class; regist() makes it known for dispatch.
            DispatchExecutionEnvironment<PigeonMessageDTO> env = new DispatchExecutionEnvironment<>(tempEnvironmentService.bizType());
            env.setSourceFunctionClass(tempEnvironmentService.sourceFunctionClass());
            env.regist();
        }
    }

    public static void initElector() {
        // Both properties default to empty, so with neither set the elector name is just
        // "pigeon_elector_". Only nodes whose concatenated tag and cluster key match share one
        // election.
        String clusterId = System.getProperty("mq.debug.queue.tag", "") + System.getProperty(PigeonConstant.LOCAL_SERVER_CLUSTER_KEY, "");
        Elector elector = ElectFactory.getElector("pigeon_elector_" + clusterId);
        //注册监听器
        elector.registerListener(new Elector.Listener() {
            @Override
            public void onActive(String nodeId) {
                LOGGER.info("PigeonElectState(onActive),NEW_MASTER:{}", nodeId);
                // Exceptions from waking the local consumer are logged here rather than thrown
                // back into the elector's callback.
                try {
                    //唤醒本机监听队列的线程
                    ServiceEventManager.signalTaskConsumer();
                } catch (Exception e) {
                    LOGGER.error("Elect_Error", e);
                }
            }
        });
        // The listener is registered before start(), so it is already attached when the elector
        // begins running.
        elector.start();
        ElectorService.startElectorResultNotify();
    }

    public static void initServiceInfoListener() {
        // filter always returns true, so every event under the "pigeon_elector" key reaches
        // invoke.
        ServiceEventManager.registerListener("pigeon_elector", new ServiceInfoEvent.Result<ServiceInfo>() {
            @Override
            public boolean filter(ServiceInfo result) {
                return true;
            }

            @Override
            public void invoke(ServiceInfo serviceInfo) {
                if (serviceInfo != null) {
                    LOGGER.info("PigeonDispatchFinder_Event,OperateType:{},pigeonHost:{}",
                            serviceInfo.getOperateType(), serviceInfo.getIp());
                }
                if (serviceInfo != null) {
                    // ADD events take one of three paths. If inductiveElect succeeds, candidates
                    // and slaves are notified and leader entries are marked. If simpleElect
                    // succeeds, only local candidates are told. If both fail, slaves alone are
                    // notified.
                    if (ServiceInfoType.ADD == serviceInfo.getOperateType()) {
                        if (ElectorManager.getInstance().inductiveElect(serviceInfo)) {
                            Set<ServiceInfo> candidateServiceSet = ServiceInfoManager.getCandidateServiceInfo();
                            Set<ServiceInfo> slaveServiceSet = ServiceInfoManager.getSlaveServiceInfo();
                            if (candidateServiceSet.size() > 0) {
                                asyncBroadcastCandidate(candidateServiceSet);
                            }
                            if (slaveServiceSet.size() > 0) {
                                broadcastSlave(slaveServiceSet);
                            }
                            Set<ServiceInfo> leaderServiceInfo = ServiceInfoManager.getLeaderServiceInfo();
                            for (ServiceInfo tempServiceInfoObj : leaderServiceInfo) {
                                // Leaders get no RPC here; only the role in the local ElectorDTO
                                // is set to LEADER where it differs.
                                if (tempServiceInfoObj.getElectorDTO().getRole() != ElectorRole.LEADER) {
                                    tempServiceInfoObj.getElectorDTO().setRole(ElectorRole.LEADER);
                                }
                            }
                        } else if (ElectorManager.getInstance().simpleElect(serviceInfo)) {
                            //通知本机的候选节点
                            String localIp = NetAddressUtils.getLocalIpAddress();
                            Set<ServiceInfo> candidateServiceSet = ServiceInfoManager.getCandidateServiceInfo();
                            for (ServiceInfo tempServiceInfoObj : candidateServiceSet) {
                                // Compared against the unbracketed local IP, so only candidates on
                                // this host are notified. Entries with a null IP are skipped.
                                if (tempServiceInfoObj.getIp() != null && tempServiceInfoObj.getIp().equals(localIp)) {
                                    asyncNotifyCandidate(tempServiceInfoObj);
                                }
                            }
                        } else {
                            Set<ServiceInfo> slaveServiceSet = ServiceInfoManager.getSlaveServiceInfo();
                            if (slaveServiceSet.size() > 0) {
                                broadcastSlave(slaveServiceSet);
                            }
                        }
                    } else if (ServiceInfoType.CONFIRM == serviceInfo.getOperateType()) {
                        // After confirm(), CONFIRM takes the same broadcast-and-mark steps as a
                        // successful inductive ADD. Any other operate type is ignored.
                        ServiceInfoManager.confirm(serviceInfo);
                        Set<ServiceInfo> candidateServiceSet = ServiceInfoManager.getCandidateServiceInfo();
                        Set<ServiceInfo> slaveServiceSet = ServiceInfoManager.getSlaveServiceInfo();
                        if (candidateServiceSet.size() > 0) {
                            asyncBroadcastCandidate(candidateServiceSet);
                        }
                        if (slaveServiceSet.size() > 0) {
                            broadcastSlave(slaveServiceSet);
                        }
                        Set<ServiceInfo> leaderServiceSet =
                                ServiceInfoManager.getLeaderServiceInfo();
                        for (ServiceInfo tempServiceInfoObj : leaderServiceSet) {
                            if (tempServiceInfoObj.getElectorDTO().getRole() != ElectorRole.LEADER) {
                                tempServiceInfoObj.getElectorDTO().setRole(ElectorRole.LEADER);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Runs on the caller's thread, one slave after another, sending the same SLAVE-role DTO to
     * each. A failing call is logged and the loop moves on to the next slave.
     */
    private static void broadcastSlave(Set<ServiceInfo> slaveServiceSet) {
        if (slaveServiceSet.size() > 0) {
            // The RPC request context is created once, before any of the invoke calls below.
            PigeonRequestContextUtil.createRpcRequestContext();
            ElectorDTO electorDTO = new ElectorDTO.Builder().build();
            electorDTO.setRole(ElectorRole.SLAVE);
            // Logs the current epoch once per broadcast, not once per slave.
            LOGGER.info("ElectorResult,epoch:{},ElectorDTO:{}", ElectorManager.getCurrEpoch(), electorDTO);
            for (ServiceInfo tempServiceInfo : slaveServiceSet) {
                try {
                    EndPointInvokeServiceHelper.invoke(
                            tempServiceInfo.getIp(),
                            tempServiceInfo.getRpcPort(),
                            "kd.bos.pigeon.elect.ElectorService",
                            "notifyElectorResult",
                            new Object[]{electorDTO});
                } catch (Exception e) {
                    LOGGER.error("broadcastSlaveError", e);
                }
            }
        }
    }

    /**
     * The task iterates the set object it was given later, on the pool thread, after the caller
     * has returned. The request context is created inside the task, on the thread that makes the
     * calls.
     */
    private static void asyncBroadcastCandidate(final Set<ServiceInfo> candidateServiceSet) {
        if (candidateServiceSet.size() > 0) {
            threadPool.execute(() -> {
                PigeonRequestContextUtil.createRpcRequestContext();
                ElectorDTO electorDTO = new ElectorDTO.Builder().build();
                electorDTO.setRole(ElectorRole.CANDIDATE);
                for (ServiceInfo tempServiceInfo : candidateServiceSet) {
                    try {
                        EndPointInvokeServiceHelper.invoke(
                                tempServiceInfo.getIp(),
                                tempServiceInfo.getRpcPort(),
                                "kd.bos.pigeon.elect.ElectorService",
                                "notifyElectorResult",
                                new Object[]{electorDTO});
                    } catch (Exception e) {
                        LOGGER.error("asyncBroadcastCandidateError", e);
                    }
                }
            });
        }
    }

    /**
     * 异步通知候选节点
     */
    private static void asyncNotifyCandidate(final ServiceInfo candidateService) {
        // Same single-thread pool as the broadcast, so this call queues behind any pending
        // candidate broadcast. A failure is only logged.
        threadPool.execute(() -> {
            PigeonRequestContextUtil.createRpcRequestContext();
            ElectorDTO electorDTO = new ElectorDTO.Builder().build();
            electorDTO.setRole(ElectorRole.CANDIDATE);
            try {
                EndPointInvokeServiceHelper.invoke(
                        candidateService.getIp(),
                        candidateService.getRpcPort(),
                        "kd.bos.pigeon.elect.ElectorService",
                        "notifyElectorResult",
                        new Object[]{electorDTO});
            } catch (Exception e) {
                LOGGER.error("asyncNotifyCandidateError", e);
            }
        });
    }

    @Override
    public void stop() {
        try {
            // Calls each scheduler service once per account: for example, 2 accounts and 3
            // services give 6 stopSchByAccountId calls. One try wraps both loops, so the first
            // exception ends all remaining stops and is logged once.
            Collection<PigeonSchService> allBiztypePigeonSchService = PigeonSchService.getAllPigeonSchService();
            List<Account> allAccountList = AccountUtils.getAllAccountsOfCurrentEnv();
            for (Account tempAccount : allAccountList) {
                for (PigeonSchService tempPigeonSchService : allBiztypePigeonSchService) {
                    tempPigeonSchService.stopSchByAccountId(tempAccount.getAccountId());
                }
            }
        } catch (Exception error) {
            LOGGER.error("stopError", error);
        }
    }

    @Override
    public boolean isStarted() {
        return isStarted;
    }
}
