/*
 * Starts one pigeon node inside this process and sends a few messages round trip through its own
 * queue. main first sets the instance properties, starts the RPC endpoint and advertises it as a
 * monitor node. It then creates the queue tables and one queue row for the demo account and
 * registers a consumer. Only after that are the app-id service and the pigeon service started.
 * Each body is stored as a message row, and a latch counts deliveries until it reaches zero or 60
 * seconds pass; the outcome sets the exit code.
 */
package kd.example;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.bos.framework.zoowhisper.ZooEventifyCenterFactory;
import kd.bos.id.ID;
import kd.bos.instance.Instance;
import kd.bos.mq.pigeon.PigeonConsumerManager;
import kd.bos.mservice.appsplit.service.ClusterAppidsService;
import kd.bos.pigeon.core.PigeonService;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.StoreDbConfigFactory;
import kd.bos.pigeon.core.store.db.entity.QueueEntity;
import kd.bos.pigeon.core.store.db.entity.QueueMessageEntity;
import kd.bos.pigeon.core.store.db.helper.QueueEntityHelper;
import kd.bos.pigeon.core.store.db.helper.QueueMessageEntityHelper;
import kd.bos.pigeon.core.store.db.helper.QueueTableHelper;
import kd.bos.pigeon.core.support.MessageStatus;
import kd.bos.pigeon.core.support.PigeonRequestContextUtil;
import kd.bos.service.invoke.endpoint.EndPointInvokeServiceHelper;
import kd.bos.util.CoreConstants;

/**
 * Does the loading platform's part for one pigeon node: its settings, RPC server, monitor node,
 * queue and consumer, then publishes messages and prints what the consumer receives. Everything
 * between publishing and receiving is the parts' own code.
 */
public class PigeonDemo {

    private static final String ACCOUNT_ID = "demo_account";
    private static final String QUEUE_NAME = "demo.q";

    public static void main(String[] args) throws Exception {
        // Bodies come from the arguments, or three defaults when none are given; the latch below
        // waits for exactly this many deliveries.
        List<String> bodies = args.length > 0 ? Arrays.asList(args) : Arrays.asList("hello", "pigeon", "queue");
        // These properties are set before anything else runs, so every later call in main already
        // sees them.
        System.setProperty("clusterName", "demo");
        System.setProperty("appName", "pigeon-app");
        System.setProperty("instanceId", "demo-node1");
        System.setProperty("accounts", ACCOUNT_ID + ":demo_tenant");
        System.setProperty("mq.pigeon.elector.wait.time", "1000");

        // The bound port returned here, not the requested one, is written back to the property and
        // advertised in the monitor node below.
        int rpcPort = EndPointInvokeServiceHelper.startServer(Integer.getInteger("monitor.custom.rpc.port", 0));
        System.setProperty("monitor.custom.rpc.port", String.valueOf(rpcPort));
        // The node key is "instanceId(appName)" and its value is JSON carrying the loopback ip and
        // the bound rpcPort.
        ZooEventifyCenterFactory.getMessageCenter().setNode("configUrl", CoreConstants.MONITORROOTPATH,
                Instance.getInstanceId() + "(" + Instance.getAppName() + ")",
                "{\"instanceId\":\"" + Instance.getInstanceId() + "\",\"appName\":\"" + Instance.getAppName()
                        + "\",\"ip\":\"127.0.0.1\",\"rpcPort\":\"" + rpcPort + "\"}");

        // The request context is created before tableInit and the inserts, the same order
        // PigeonDispatchSourceFunction.run uses.
        PigeonRequestContextUtil.createDbRequestContext("demo_tenant", ACCOUNT_ID);
        QueueTableHelper.tableInit();
        IStoreDbConfig storeDbConfig = StoreDbConfigFactory.getDbConfigByRegion("demo");
        // The queue's vhost is the account id, the same vhost each message row below carries; its
        // consumer concurrency of 2 matches the register call.
        QueueEntityHelper.insert(storeDbConfig, new QueueEntity().setId(ID.genLongId()).setVhost(ACCOUNT_ID).setName(QUEUE_NAME)
                .setRealName(QUEUE_NAME).setRegion("demo").setAppId("demo").setCreateTime(new Date()).setConsumerClass("")
                .setConsumerConcurrency(2));
        CountDownLatch received = new CountDownLatch(bodies.size());
        // Registered before either service starts; each delivery prints the body decoded as UTF-8
        // and counts the latch down once.
        PigeonConsumerManager.register(QUEUE_NAME, 2, body -> {
            System.out.println("received: " + new String(body, StandardCharsets.UTF_8));
            received.countDown();
        });

        new ClusterAppidsService().start();
        PigeonService pigeonService = new PigeonService();
        pigeonService.start();

        for (String body : bodies) {
            Date now = new Date();
            // Each row is stored READY with schTime set to now, so a scan, which stops at the
            // first row not yet due, already treats it as due.
            QueueMessageEntityHelper.insert(storeDbConfig, new QueueMessageEntity().setId(ID.genLongId()).setVhost(ACCOUNT_ID)
                    .setQueueName(QUEUE_NAME).setRegion("demo").setMsgData(body.getBytes(StandardCharsets.UTF_8))
                    .setStatus(MessageStatus.READY.getDesc()).setCreateTime(now).setUpdateTime(now).setSchTime(now));
            System.out.println("published: " + body);
        }
        // Returns false if 60 seconds pass before every body was counted; the service is stopped
        // either way, and the result picks exit code 0 or 1.
        boolean all = received.await(60, TimeUnit.SECONDS);
        pigeonService.stop();
        System.out.println(all ? "all messages received" : "not all messages were received");
        System.exit(all ? 0 : 1);
    }
}
