/*
 * Drives the dispatch service end to end against the store. Tasks are inserted as READY message
 * rows and handed to dispatch, and the test checks which tasks are received, which are rejected
 * and why, and what status each row ends with. Consumers registered with PigeonConsumerManager
 * block on latches, so the test can fill the concurrency limit and see overflow rejected. It can
 * also unregister a consumer while tasks wait and see those tasks returned to the store. The class
 * setup fixes instance id n1, opens a request context and creates the tables.
 */
package kd.bos.pigeon.dispatch.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.mq.pigeon.PigeonConsumerManager;
import kd.bos.pigeon.core.data.PigeonMessageDTO;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.StoreDbConfigFactory;
import kd.bos.pigeon.core.store.db.entity.QueueMessageEntity;
import kd.bos.pigeon.core.store.db.helper.QueueMessageEntityHelper;
import kd.bos.pigeon.core.store.db.helper.QueueTableHelper;
import kd.bos.pigeon.core.support.PigeonRequestContextUtil;
import kd.bos.pigeon.dispatch.support.DispatchTaskResultVO.DispatchTaskFailTranformation;
import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;

public class DispatchServiceTest {

    private static IStoreDbConfig config;

    @BeforeClass
    public static void tables() {
        System.setProperty("instanceId", "n1");
        PigeonRequestContextUtil.createDbRequestContext("t1", "acc1");
        QueueTableHelper.tableInit();
        config = StoreDbConfigFactory.getDbConfigByBizType("pigeon");
    }

    @Test
    public void receivedTasksReachTheConsumerAndFullOrMissingQueuesAreRejected() throws Exception {
        // Both consumer threads park on release, so the concurrency of 2 stays taken until the
        // test lets them go.
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch consumed = new CountDownLatch(2);
        Set<String> bodies = ConcurrentHashMap.newKeySet();
        PigeonConsumerManager.register("q", 2, body -> {
            await(release);
            bodies.add(new String(body, StandardCharsets.UTF_8));
            consumed.countDown();
        });
        DispatchMServiceResponse response = DispatchServiceFacade.dispatch("pigeon",
                Arrays.asList(task(1, "q", 0), task(2, "none", 0), task(3, "q", 0)), Arrays.asList(10, 11, 12), 1);
        assertFalse(response.isAllReceive());
        assertEquals(Arrays.asList(10, 12), response.getReceivedIndexList());
        assertEquals(Collections.singletonList(11), response.getRejectIndexList());
        assertEquals(Collections.singletonList(DispatchTaskFailTranformation.ROUTE_NOCONSUMER), response.getRejectReasonList());
        assertFalse(response.isCacheQueueSizeMatch());
        // A received row is marked RECEIVED with this node's instance id, while the rejected row
        // stays READY.
        QueueMessageEntity received = QueueMessageEntityHelper.query(config, 1);
        assertEquals("RECEIVED", received.getStatus());
        assertEquals("n1", received.getInstanceId());
        assertEquals("READY", QueueMessageEntityHelper.query(config, 2).getStatus());

        // Both consumer slots are still held, so a fourth task for q is refused for
        // over-concurrency.
        response = DispatchServiceFacade.dispatch("pigeon", Collections.singletonList(task(4, "q", 0)), Collections.singletonList(0), 1);
        assertEquals(Collections.singletonList(DispatchTaskFailTranformation.RPC_OVERCONCURRENCY), response.getRejectReasonList());
        assertTrue(response.isCacheQueueSizeMatch());
        // The two received tasks are running on dispatch threads, and none is left queued.
        waitFor(() -> DispatchServiceFactory.getActiveThreadCount("pigeon") == 2);
        assertEquals(0, DispatchServiceFactory.getTaskQueueSize("pigeon"));

        release.countDown();
        consumed.await();
        assertEquals(new HashSet<>(Arrays.asList("body1", "body3")), bodies);
        // Consumed rows are deleted. Removal of row 3 may lag behind the latch, so the test polls
        // for it.
        waitFor(() -> QueueMessageEntityHelper.query(config, 3) == null);
        assertNull(QueueMessageEntityHelper.query(config, 1));
    }

    @Test
    public void tasksOfAConsumerThatIsGoneGoBackToTheStore() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // The single slot is held by task 20 for good, because this test never counts release
        // down.
        PigeonConsumerManager.register("gone", 1, body -> await(release));
        DispatchServiceFacade.dispatch("pigeon", Collections.singletonList(task(20, "gone", 0)), Collections.singletonList(0), 0);
        // The consumer's concurrency counter reaching 0 shows that the one slot is taken.
        waitFor(() -> PigeonConsumerManager.getConcurrency("gone").get() == 0);
        // Adjusts the consumer's waiting counter before the two tasks that queue behind the
        // blocked one are dispatched.
        PigeonConsumerManager.getWaiting("gone").addAndGet(2);
        DispatchServiceFacade.dispatch("pigeon", Arrays.asList(task(21, "gone", 0), task(22, "gone", 1)), Arrays.asList(0, 1), 0);
        assertEquals("RECEIVED", QueueMessageEntityHelper.query(config, 22).getStatus());
        PigeonConsumerManager.unregister("gone");
        // When the consumer is unregistered, its queued tasks are put back. Task 22, with a
        // reconsume count of 1, becomes RETRY, and task 21, with 0, becomes READY.
        waitFor(() -> "RETRY".equals(QueueMessageEntityHelper.query(config, 22).getStatus()));
        waitFor(() -> "READY".equals(QueueMessageEntityHelper.query(config, 21).getStatus()));
    }

    @Test
    public void aTaskWhoseWaitForRoomIsInterruptedGoesBackToTheStore() throws Exception {
        PigeonConsumerManager.register("full", 1, body -> {
        });
        // A hash queue of capacity 1 already holds another entry, so the dispatch has to wait for
        // room.
        HashQueue<String, DispatchTaskDTOWrapper> fullQueue = new HashQueue<>(1);
        fullQueue.put("other", new DispatchTaskDTOWrapper("t1", "acc1", null));
        // The interrupt flag is set first, so that wait ends at once.
        Thread.currentThread().interrupt();
        new DispatchService("pigeon", fullQueue).dispatch(Collections.singletonList(task(30, "full", 0)), Collections.singletonList(0), 0);
        // The flag is still set after dispatch, so the interrupt was restored rather than
        // swallowed.
        assertTrue(Thread.interrupted());
        // The task went back to the store: the row stays READY, the waiting count is 1, and the
        // queue still holds only its original entry.
        assertEquals("READY", QueueMessageEntityHelper.query(config, 30).getStatus());
        assertEquals(1, PigeonConsumerManager.getWaiting("full").get());
        assertEquals(1, fullQueue.size());
        PigeonConsumerManager.unregister("full");
    }

    /**
     * Inserts the READY row a task refers to, then wraps a message DTO that has the same id and
     * queue name.
     */
    private static DispatchTaskDTO<?> task(long id, String queueName, int reConsumeTime) {
        Date now = new Date();
        QueueMessageEntityHelper.insert(config, new QueueMessageEntity().setId(id).setVhost("acc1").setQueueName(queueName)
                .setRegion("r").setMsgData(("body" + id).getBytes(StandardCharsets.UTF_8)).setStatus("READY")
                .setReConsumeTime(reConsumeTime).setCreateTime(now).setUpdateTime(now).setSchTime(now));
        PigeonMessageDTO messageDTO = new PigeonMessageDTO();
        messageDTO.setId(id);
        messageDTO.setQueueName(queueName);
        messageDTO.setStatus("READY");
        DispatchTaskDTO<PigeonMessageDTO> taskDTO = new DispatchTaskDTO<>(messageDTO, id);
        taskDTO.setQueueName(queueName);
        return taskDTO;
    }

    private static void await(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Polls every 50 ms for up to about 10 seconds, then asserts once more so that a timeout fails
     * the test.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
