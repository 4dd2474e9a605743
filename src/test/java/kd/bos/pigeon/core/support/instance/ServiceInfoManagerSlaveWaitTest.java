/*
 * Checks that the first service-info snapshot stops waiting when the configured slave count cannot
 * be met. The slave number is set to 2, node n1 points at a live RPC server, and n2 points at a
 * port that was closed right after binding, so n2 never answers. Initialisation must return within
 * the one-minute timeout, with n1 published and n2 left out.
 */
package kd.bos.pigeon.core.support.instance;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.net.ServerSocket;

import org.junit.Test;

import kd.bos.pigeon.PigeonTestNode;
import kd.bos.pigeon.core.constant.PigeonConstant;
import kd.bos.service.invoke.endpoint.EndPointInvokeServiceHelper;

public class ServiceInfoManagerSlaveWaitTest {

    @Test(timeout = 60000)
    public void firstSnapshotStopsWaitingForMissingSlavesAfterItsRounds() throws Exception {
        System.setProperty("instanceId", "n1");
        PigeonConstant.ELECTOR_SLAVE_NUMBER_VALUE = 2;
        int closedPort;
        try (ServerSocket closed = new ServerSocket(0)) {
            closedPort = closed.getLocalPort();
        }
        PigeonTestNode.writeMonitorNode("n1", EndPointInvokeServiceHelper.startServer(0), null);
        PigeonTestNode.writeMonitorNode("n2", closedPort, null);
        ServiceInfoManager.initServiceInfoObserver();
        assertNotNull(ServiceInfoManager.getServiceInfoByInstanceId("n1"));
        assertNull(ServiceInfoManager.getServiceInfoByInstanceId("n2"));
    }
}
