/*
 * Checks that the service-info manager publishes only the monitor nodes that answer on their RPC
 * port, and tells registered listeners when nodes come and go. The current instance n1 is written
 * with a live server and initialised first. A listener then records events into a blocking queue,
 * and n3 is written with a dead port while n2 gets a running test node. Clearing n2's port
 * afterwards is expected to fire a down event and drop n2.
 */
package kd.bos.pigeon.core.support.instance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import kd.bos.pigeon.PigeonTestNode;
import kd.bos.service.invoke.endpoint.EndPointInvokeServiceHelper;

public class ServiceInfoManagerTest {

    @Test
    public void reachableNodesArePublishedAndFireUpAndDown() throws Exception {
        System.setProperty("instanceId", "n1");
        PigeonTestNode.writeMonitorNode("n1", EndPointInvokeServiceHelper.startServer(0), null);
        ServiceInfoManager.initServiceInfoObserver();
        assertEquals("n1", ServiceInfoManager.getCurrServiceInfo().getInstanceId());
        assertNotNull(ServiceInfoManager.getServiceInfoByInstanceId("n1"));

        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        ServiceEventManager.registerListener("test", new ServiceEventListener() {
            @Override
            public void serviceUp(ServiceInfo serviceInfo) {
                events.add("up:" + serviceInfo.getInstanceId());
            }

            @Override
            public void serviceDown(ServiceInfo serviceInfo) {
                events.add("down:" + serviceInfo.getInstanceId());
            }
        });

        int closedPort;
        // Binding to port 0 and closing at once leaves a port with nothing listening, so n3 cannot
        // be reached.
        try (ServerSocket closed = new ServerSocket(0)) {
            closedPort = closed.getLocalPort();
        }
        PigeonTestNode node2 = new PigeonTestNode("n2");
        try {
            PigeonTestNode.writeMonitorNode("n3", closedPort, null);
            PigeonTestNode.writeMonitorNode("n2", node2.rpcPort, null);
            // up:n2 is expected as the first event, because n3 never produces one. Each poll waits
            // up to 20 seconds for the watcher.
            assertEquals("up:n2", events.poll(20, TimeUnit.SECONDS));
            assertNotNull(ServiceInfoManager.getServiceInfoByInstanceId("n2"));
            assertNull(ServiceInfoManager.getServiceInfoByInstanceId("n3"));
            // The app id all collects every published instance, here n1 and n2.
            assertEquals(2, ServiceInfoManager.getServiceInfoSetByAppId("all").size());

            PigeonTestNode.writeMonitorNode("n2", null, null);
            assertEquals("down:n2", events.poll(20, TimeUnit.SECONDS));
            assertNull(ServiceInfoManager.getServiceInfoByInstanceId("n2"));
        } finally {
            node2.stop();
        }
    }
}
