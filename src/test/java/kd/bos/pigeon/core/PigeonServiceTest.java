/*
 * Runs pigeon end to end: this JVM, as instance n1, starts PigeonService and becomes leader, while
 * PigeonTestNode processes sharing one H2 file database register as n2 and n3 and receive roles
 * over RPC. Messages inserted into the queue table are delivered to the node consuming their queue
 * and then deleted, an unconsumed queue keeps its message READY, and nothing is delivered once the
 * service and dispatch environment are stopped. The system properties must be set before the
 * service starts, since they decide whether and how it elects.
 */
package kd.bos.pigeon.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import org.junit.Test;

import kd.bos.dc.utils.AccountUtils;
import kd.bos.id.ID;
import kd.bos.pigeon.PigeonTestNode;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.StoreDbConfigFactory;
import kd.bos.pigeon.core.store.db.entity.QueueMessageEntity;
import kd.bos.pigeon.core.store.db.helper.QueueMessageEntityHelper;
import kd.bos.pigeon.core.support.PigeonRequestContextUtil;
import kd.bos.pigeon.core.support.instance.ServiceInfoManager;
import kd.bos.pigeon.dispatch.support.DispatchExecutionEnvironmentManager;
import kd.bos.pigeon.elect.ElectorDTO;
import kd.bos.pigeon.elect.ElectorManager;
import kd.bos.pigeon.elect.ElectorRole;
import kd.bos.service.invoke.endpoint.EndPointInvokeServiceHelper;

public class PigeonServiceTest {

    /**
     * Used as the RPC service name to read a child node's role and epoch.
     */
    private static final String ELECTOR_MANAGER = "kd.bos.pigeon.elect.ElectorManager";

    @Test
    public void masterElectsTheNodesAndDispatchesTheirMessagesUntilStopped() throws Exception {
        // nanoTime gives each run a fresh file; AUTO_SERVER lets the child JVMs open the same
        // file, and DB_CLOSE_DELAY=-1 keeps the database open between connections.
        String dbUrl = "jdbc:h2:file:" + new File("target/pigeon-" + System.nanoTime()).getAbsolutePath()
                + ";AUTO_SERVER=TRUE;MODE=MSSQLServer;DB_CLOSE_DELAY=-1";
        System.setProperty("db.url", dbUrl);
        System.setProperty("instanceId", "n1");
        System.setProperty("accounts", "acc1:t1");
        // A short elector wait so election and confirmation take fractions of a second.
        System.setProperty("mq.pigeon.elector.wait.time", "300");
        // The RPC port is published in n1's monitor node, through which the other nodes reach it.
        int rpcPort = EndPointInvokeServiceHelper.startServer(0);
        System.setProperty("monitor.custom.rpc.port", String.valueOf(rpcPort));
        PigeonTestNode.writeMonitorNode("n1", rpcPort, null);

        // Each of these settings leaves a started service out of the election: a kafka mq type,
        // app split with appIds set, and a standalone web node.
        leftOutOfElection("mq.type", "kafka");
        System.setProperty("appIds", "a");
        leftOutOfElection("appSplit", "true");
        System.clearProperty("appIds");
        leftOutOfElection("standaloneWebNode", "true");

        PigeonService pigeonService = new PigeonService();
        pigeonService.start();
        // The first election gives epoch 1.
        waitFor(() -> ElectorManager.getCurrRole() == ElectorRole.LEADER);
        assertEquals(1, ElectorManager.getCurrEpoch());

        // node2 consumes queue q and node3 nothing; restarted reuses id n2 and is started early so
        // its port is ready when node2 goes.
        PigeonTestNode node2 = new PigeonTestNode("n2", "db.url=" + dbUrl, "test.queues=q");
        PigeonTestNode node3 = new PigeonTestNode("n3", "db.url=" + dbUrl);
        PigeonTestNode restarted = new PigeonTestNode("n2", "db.url=" + dbUrl, "test.queues=q");
        try {
            PigeonTestNode.writeMonitorNode("n2", node2.rpcPort, null);
            waitFor(() -> role(node2) == ElectorRole.SLAVE);
            assertEquals(1L, invoke(node2, "getCurrEpoch"));
            PigeonTestNode.writeMonitorNode("n3", node3.rpcPort, null);
            // With n2 already a slave, n3 is left a candidate.
            waitFor(() -> role(node3) == ElectorRole.CANDIDATE);
            ElectorDTO wrongRole = new ElectorDTO.Builder().build();
            wrongRole.setRole(ElectorRole.CANDIDATE);
            // Sends n2 a wrong CANDIDATE role directly; the wait below requires n2 to end up a
            // slave again.
            EndPointInvokeServiceHelper.invoke("127.0.0.1", String.valueOf(node2.rpcPort), "kd.bos.pigeon.elect.ElectorService",
                    "notifyElectorResult", new Object[]{wrongRole});
            waitFor(() -> role(node2) == ElectorRole.SLAVE);
            assertEquals("n1", ServiceInfoManager.getLeaderServiceInfo().iterator().next().getInstanceId());

            // A database request context for tenant t1 and account acc1, matching the "accounts"
            // property.
            PigeonRequestContextUtil.createDbRequestContext("t1", "acc1");
            IStoreDbConfig config = StoreDbConfigFactory.getDbConfigByBizType("pigeon");
            long nobody = publish(config, "nobody", "lost");
            long[] ids = {publish(config, "q", "m1"), publish(config, "q", "m2"), publish(config, "q", "m3")};
            HashSet<String> received = new HashSet<>();
            // One line per message; the set compares them regardless of order.
            for (int i = 0; i < ids.length; i++) {
                received.add(node2.nextLine("received:", 30000));
            }
            assertEquals(new HashSet<>(Arrays.asList("received:m1", "received:m2", "received:m3")), received);
            for (long id : ids) {
                // A delivered message is deleted from the table.
                waitFor(() -> QueueMessageEntityHelper.query(config, id) == null);
            }
            assertEquals("READY", QueueMessageEntityHelper.query(config, nobody).getStatus());

            // n2 restarts under its id: with no other slave it is a slave again.
            node2.stop();
            // The node is removed and its entry awaited gone before n2 returns on another port.
            PigeonTestNode.writeMonitorNode("n2", null, null);
            waitFor(() -> ServiceInfoManager.getServiceInfoByInstanceId("n2") == null);
            PigeonTestNode.writeMonitorNode("n2", restarted.rpcPort, null);
            waitFor(() -> role(restarted) == ElectorRole.SLAVE);

            pigeonService.stop();
            // A source stopped before its run has started schedules no scan either.
            DispatchExecutionEnvironmentManager.destoryEnv();
            DispatchExecutionEnvironmentManager.runEnv(AccountUtils.getAllAccountsOfCurrentEnv());
            DispatchExecutionEnvironmentManager.destoryEnv();
            // Leaves time for any scan already running to finish before the late message is
            // inserted.
            Thread.sleep(1500);
            long afterStop = publish(config, "q", "late");
            // Within 1.5 s no body reaches restarted, neither a repeat nor the late one.
            assertNull("each body once, and none after the stop", restarted.nextLine("received:", 1500));
            assertEquals("READY", QueueMessageEntityHelper.query(config, afterStop).getStatus());
        } finally {
            node2.stop();
            node3.stop();
            restarted.stop();
        }
    }

    /**
     * Starts a service with one setting, checks it reports started yet after 600 ms, two elector
     * waits, has no role, then clears the setting.
     */
    private static void leftOutOfElection(String key, String value) throws InterruptedException {
        System.setProperty(key, value);
        PigeonService pigeonService = new PigeonService();
        pigeonService.start();
        assertTrue(pigeonService.isStarted());
        Thread.sleep(600);
        assertNull(ElectorManager.getCurrRole());
        System.clearProperty(key);
    }

    /**
     * Inserts a READY message for vhost acc1, scheduled now, and returns its generated id.
     */
    private static long publish(IStoreDbConfig config, String queueName, String body) {
        long id = ID.genLongId();
        Date now = new Date();
        QueueMessageEntityHelper.insert(config, new QueueMessageEntity().setId(id).setVhost("acc1").setQueueName(queueName)
                .setRegion("r").setMsgData(body.getBytes(StandardCharsets.UTF_8)).setStatus("READY")
                .setCreateTime(now).setUpdateTime(now).setSchTime(now));
        return id;
    }

    private static Object invoke(PigeonTestNode node, String method) {
        return EndPointInvokeServiceHelper.invoke("127.0.0.1", String.valueOf(node.rpcPort), ELECTOR_MANAGER, method, new Object[0]);
    }

    private static ElectorRole role(PigeonTestNode node) {
        return (ElectorRole) invoke(node, "getCurrRole");
    }

    /**
     * Polls up to 300 times at 100 ms, about 30 s, then asserts once more so a timeout fails the
     * test.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
