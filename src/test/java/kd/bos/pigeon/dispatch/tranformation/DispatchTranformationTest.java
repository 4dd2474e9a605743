/*
 * Checks the routing, load-balancing and filtering steps that choose where a dispatch task goes.
 * The class setup starts an RPC server for instance n1, publishes it as a monitor node and
 * registers a consumer for queue q, so routing has one live candidate. The tests ask the route
 * factory for targets, the balancer factory for one instance out of hand-built ServiceInfo
 * objects, and the filter chain for a pass or block. Each outcome is read from the
 * DispatchTaskResultVO that the step writes into. The appSplit property and the standalone flag
 * are set only for the span of one check and are then reset.
 */
package kd.bos.pigeon.dispatch.tranformation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.mq.pigeon.PigeonConsumerManager;
import kd.bos.mq.pigeon.PigeonQueueManager;
import kd.bos.pigeon.PigeonTestNode;
import kd.bos.pigeon.core.constant.PigeonConstant;
import kd.bos.pigeon.core.support.instance.ServiceInfo;
import kd.bos.pigeon.core.support.instance.ServiceInfoManager;
import kd.bos.pigeon.dispatch.support.DispatchTaskResultVO;
import kd.bos.pigeon.dispatch.support.DispatchTaskResultVO.DispatchTaskFailTranformation;
import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;
import kd.bos.pigeon.dispatch.tranformation.filter.DispatchAppIdBlackListFilter;
import kd.bos.pigeon.dispatch.tranformation.filter.DispatchFilterChain;
import kd.bos.pigeon.dispatch.tranformation.lb.DispatchLoadbalance;
import kd.bos.pigeon.dispatch.tranformation.lb.DispatchLoadbalanceFactory;
import kd.bos.pigeon.dispatch.tranformation.lb.DispatchMinMessageSizeLoadBalance;
import kd.bos.pigeon.dispatch.tranformation.lb.DispatchSequentialMessageLoadBalance;
import kd.bos.pigeon.dispatch.tranformation.route.DefaultAppIdDispatchRoute;
import kd.bos.pigeon.dispatch.tranformation.route.DispatchRoute;
import kd.bos.pigeon.dispatch.tranformation.route.DispatchRouteFactory;
import kd.bos.service.invoke.endpoint.EndPointInvokeServiceHelper;

public class DispatchTranformationTest {

    private static int rpcPort;

    @BeforeClass
    public static void node() throws Exception {
        System.setProperty("instanceId", "n1");
        rpcPort = EndPointInvokeServiceHelper.startServer(0);
        PigeonTestNode.writeMonitorNode("n1", rpcPort, null);
        ServiceInfoManager.initServiceInfoObserver();
        PigeonConsumerManager.register("q", 1, body -> {
        });
    }

    @AfterClass
    public static void clear() {
        System.clearProperty("appSplit");
    }

    @Test
    public void appIdRouteAsksTheInstancesWhichQueuesTheyConsume() {
        DispatchRoute route = DispatchRouteFactory.getDispatchRoute("pigeon");
        assertTrue(route instanceof DefaultAppIdDispatchRoute);
        // An unknown biz type gets the same route instance as pigeon.
        assertSame(route, DispatchRouteFactory.getDispatchRoute("other"));

        // n1 is returned because it is the only published instance and it consumes q.
        List<ServiceInfo> targets = route.route(task("q", null), new DispatchTaskResultVO<>(task("q", null)));
        assertEquals(1, targets.size());
        assertEquals("n1", targets.get(0).getInstanceId());

        DispatchTaskResultVO<Object> noConsumer = new DispatchTaskResultVO<>(task("none", null));
        // A queue that nobody consumes yields null, records ROUTE_NOCONSUMER and marks the route
        // result as failed.
        assertNull(route.route(task("none", null), noConsumer));
        assertEquals(DispatchTaskFailTranformation.ROUTE_NOCONSUMER, noConsumer.getFailTranformation());
        assertFalse(noConsumer.getRouteResultVO().isSuccess());

        // With appSplit on, app x has no instance, so the route fails with ROUTE_NOSERVICE
        // instead.
        System.setProperty("appSplit", "true");
        DispatchTaskResultVO<Object> noService = new DispatchTaskResultVO<>(task("q", "x"));
        assertNull(route.route(task("q", "x"), noService));
        assertEquals(DispatchTaskFailTranformation.ROUTE_NOSERVICE, noService.getFailTranformation());
        System.clearProperty("appSplit");

        // In standalone mode, the current instance is returned even for a queue that has no
        // consumer.
        PigeonConstant.LOCAL_SERVER_STANDALONE = true;
        try {
            assertEquals(Collections.singletonList(ServiceInfoManager.getCurrServiceInfo()),
                    route.route(task("none", null), new DispatchTaskResultVO<>(task("none", null))));
        } finally {
            PigeonConstant.LOCAL_SERVER_STANDALONE = false;
        }
    }

    @Test
    public void appSplitRouteKeepsToTheInstancesOfTheMessagesApp() {
        PigeonConsumerManager.register("qa", 1, body -> {
        });
        // Instance x is also recorded as consuming qa, but it is not published under app a, so the
        // route must not choose it.
        PigeonQueueManager.cacheQueueNameSet(serviceInfo("x", 0), Collections.singleton("qa"));
        System.setProperty("appSplit", "true");
        try {
            // Republishes n1 under app a and syncs, so the manager sees the change before routing.
            PigeonTestNode.writeMonitorNode("n1", rpcPort, "a");
            ServiceInfoManager.syncNotifyUpdateServiceInfo(false);
            List<ServiceInfo> targets = DispatchRouteFactory.getDispatchRoute("pigeon").route(task("qa", "a"), new DispatchTaskResultVO<>(task("qa", "a")));
            assertEquals(1, targets.size());
            assertEquals("n1", targets.get(0).getInstanceId());
        } finally {
            System.clearProperty("appSplit");
            // This sync runs after appSplit is cleared, so later tests see service info built
            // without that setting.
            ServiceInfoManager.syncNotifyUpdateServiceInfo(false);
        }
    }

    @Test
    public void balancersPickFewestQueuedOrLowestInstance() {
        DispatchLoadbalance minMessageSize = DispatchLoadbalanceFactory.getDispatchLoadbalance("pigeon", false);
        assertTrue(minMessageSize instanceof DispatchMinMessageSizeLoadBalance);
        assertSame(minMessageSize, DispatchLoadbalanceFactory.getDispatchLoadbalance("other", false));
        DispatchTaskResultVO<Object> resultVO = new DispatchTaskResultVO<>(task("q", null));
        List<ServiceInfo> candidates = new ArrayList<>(Arrays.asList(serviceInfo("b", 5), serviceInfo("c", 2), serviceInfo("a", 9)));
        // The min-message-size balancer picks c, whose last task queue size of 2 is the lowest. It
        // stores the candidates sorted ascending: c with 2, b with 5, a with 9.
        assertEquals("c", minMessageSize.select(candidates, task("q", null), resultVO).getInstanceId());
        assertEquals("c", resultVO.getTargetServiceInfo().getInstanceId());
        assertEquals("b", resultVO.getSortedMserviceInfoList().get(1).getInstanceId());

        DispatchLoadbalance sequential = DispatchLoadbalanceFactory.getDispatchLoadbalance("pigeon", true);
        assertTrue(sequential instanceof DispatchSequentialMessageLoadBalance);
        // The sequential balancer picks a, the lowest instance id, without regard to queue size.
        assertEquals("a", sequential.select(candidates, task("q", null), resultVO).getInstanceId());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void blacklistFilterStopsTheChain() throws Exception {
        // The blacklist field is private and static, so it is reached by reflection, and the app
        // id blocked is added to it.
        Field blackSet = DispatchAppIdBlackListFilter.class.getDeclaredField("appIdBlackSet");
        blackSet.setAccessible(true);
        ((Set<String>) blackSet.get(null)).add("blocked");
        DispatchTaskResultVO<Object> blocked = new DispatchTaskResultVO<>(task("q", "blocked"));
        new DispatchFilterChain.Builder().build("pigeon").doFilter(task("q", "blocked"), blocked);
        assertFalse(blocked.getFilterResultVO().isSuccess());
        // The failed filter result names the filter class and method that stopped the chain.
        assertEquals("DispatchAppIdBlackListFilter#doFilter", blocked.getFilterResultVO().getMsg());
        DispatchTaskResultVO<Object> passed = new DispatchTaskResultVO<>(task("q", "app"));
        // A chain built for another biz type lets the app id app through.
        new DispatchFilterChain.Builder().build("other").doFilter(task("q", "app"), passed);
        assertTrue(passed.getFilterResultVO().isSuccess());
    }

    private static DispatchTaskDTO<Object> task(String queueName, String appId) {
        // These tasks carry no payload, because only the queue name and app id matter to routing
        // and filtering.
        DispatchTaskDTO<Object> taskDTO = new DispatchTaskDTO<>(null, appId);
        taskDTO.setQueueName(queueName);
        return taskDTO;
    }

    /**
     * Only the instance id and the last task queue size are set, which are the values the
     * balancers compare.
     */
    private static ServiceInfo serviceInfo(String instanceId, int lastTaskQueueSize) {
        ServiceInfo serviceInfo = new ServiceInfo();
        serviceInfo.setInstanceId(instanceId);
        serviceInfo.setLastTaskQueueSize(lastTaskQueueSize);
        return serviceInfo;
    }
}
