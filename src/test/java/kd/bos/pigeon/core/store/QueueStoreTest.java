package kd.bos.pigeon.core.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.pigeon.core.data.PigeonNoRouteQueueNameWrapper;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.StoreDbConfigFactory;
import kd.bos.pigeon.core.store.db.entity.QueueEntity;
import kd.bos.pigeon.core.store.db.entity.QueueMessageEntity;
import kd.bos.pigeon.core.store.db.entity.QueueTodoMessageEntity;
import kd.bos.pigeon.core.store.db.helper.QueueEntityHelper;
import kd.bos.pigeon.core.store.db.helper.QueueMessageEntityHelper;
import kd.bos.pigeon.core.store.db.helper.QueueTableHelper;
import kd.bos.pigeon.core.store.db.helper.QueueTodoMessageEntityHelper;
import kd.bos.pigeon.core.store.db.statistics.QueueMessageStatistics;
import kd.bos.pigeon.core.support.PigeonRequestContextUtil;

public class QueueStoreTest {

    /**
     * Status filter passed to most queries, matching READY rows only.
     */
    private static final String[] READY = {"READY"};
    private static IStoreDbConfig config;

    @BeforeClass
    public static void tables() {
        PigeonRequestContextUtil.createDbRequestContext("t1", "acc1");
        QueueTableHelper.tableInit();
        // The second call must not fail on the tables, keys and indexes that already exist. The
        // first test checks that each of them exists exactly once.
        QueueTableHelper.tableInit();
        config = StoreDbConfigFactory.getDbConfigByRegion("pigeon");
    }

    @Test
    public void tableInitCreatesTablesKeysAndIndexesOnce() {
        // An unknown region falls back to the same config object as the pigeon region.
        assertSame(config, StoreDbConfigFactory.getDbConfigByRegion("unknown"));
        assertEquals("pigeon", config.bizType());
        for (String table : new String[]{"T_CBS_MQ_QUEUE_PIGEON", "T_CBS_MQ_MSG_PIGEON", "T_CBS_MQ_TODO_MSG_PIGEON"}) {
            assertTrue(table, DB.exitsTable(DBRoute.of("sys"), table));
            // Each table has a primary key constraint named PK_ followed by the table name.
            assertEquals(table, "PRIMARY KEY", DB.query(DBRoute.of("sys"), "select CONSTRAINT_TYPE from INFORMATION_SCHEMA.TABLE_CONSTRAINTS where CONSTRAINT_NAME = ?",
                    new Object[]{"PK_" + table}, rs -> rs.next() ? rs.getString(1) : null));
        }
        // The message table has five indexes with this prefix. A count of five after two tableInit
        // calls shows that none was created twice.
        assertEquals(Integer.valueOf(5), DB.query(DBRoute.of("sys"), "select count(*) from INFORMATION_SCHEMA.INDEXES where INDEX_NAME like 'IDX_T_CBS_MQ_MSG_PIGEON_%'",
                null, rs -> rs.next() ? rs.getInt(1) : null));
    }

    @Test
    public void queueDefinitionsInsertQueryUpdateDelete() {
        QueueEntity queue = new QueueEntity().setId(1).setVhost("acc1").setName("q1").setRealName("acc1.q1").setRegion("r")
                .setAppId("app").setSequential(true).setCreateTime(new Date()).setConsumerClass("C").setConsumerConcurrency(3);
        assertTrue(QueueEntityHelper.insert(config, queue));
        // Queries take the real name acc1.q1, while delete below takes the plain name q1.
        QueueEntity read = QueueEntityHelper.query(config, "acc1.q1");
        assertTrue(read.isSequential());
        assertEquals(3, read.getConsumerConcurrency());
        assertTrue(QueueEntityHelper.update(config, queue.setSequential(false).setConsumerConcurrency(5)));
        read = QueueEntityHelper.query(config, "acc1.q1");
        assertFalse(read.isSequential());
        assertEquals(5, read.getConsumerConcurrency());
        // Updating a real name that has no row returns false and inserts nothing.
        assertFalse(QueueEntityHelper.update(config, new QueueEntity().setRealName("none").setCreateTime(new Date())));
        assertTrue(QueueEntityHelper.delete(config, "q1"));
        assertNull(QueueEntityHelper.query(config, "acc1.q1"));
    }

    @Test
    public void messagesListUpdateCountAndDelete() {
        long now = System.currentTimeMillis();
        QueueMessageEntityHelper.insert(config, message(101, "qa", "READY", now - 3000));
        QueueMessageEntityHelper.batchInsert(config, Arrays.asList(message(102, "qb", "READY", now - 2000),
                message(103, "qa", "RETRY", now - 1000), message(104, "qa", "READY", now)));
        assertArrayEquals("body101".getBytes(StandardCharsets.UTF_8), QueueMessageEntityHelper.query(config, 101).getMsgData());

        // With a limit of 2 and no queue filter, the query returns the two READY rows with the
        // earliest schedule times, 101 (now-3000) then 102 (now-2000). Row 103 is RETRY.
        assertEquals(Arrays.asList(101L, 102L), ids(QueueMessageEntityHelper.queryList("v1", config, 2, READY, null, null)));
        // Filtering on queue qa with both statuses returns all three qa rows in schedule order.
        assertEquals(Arrays.asList(101L, 103L, 104L), ids(QueueMessageEntityHelper.queryList("v1", config, 10, new String[]{"READY", "RETRY"}, "qa", null)));
        // With an empty queue name and an exclusion list holding qa, only 102 from queue qb is
        // left.
        assertEquals(Collections.singletonList(102L), ids(QueueMessageEntityHelper.queryList("v1", config, 10, READY, "", Collections.singletonList("qa"))));
        // This variant also loads message bodies. Row 103 drops out because it is RETRY, so the
        // second entry is 104.
        List<QueueMessageEntity> withData = QueueMessageEntityHelper.queryListForMsgdata("v1", config, 10, READY, "qa");
        assertEquals(Arrays.asList(101L, 104L), ids(withData));
        assertArrayEquals("body104".getBytes(StandardCharsets.UTF_8), withData.get(1).getMsgData());
        // Rows are scoped by vhost, so vhost other sees none.
        assertEquals(0, QueueMessageEntityHelper.queryList("other", config, 10, READY).size());

        // Only rows that are currently READY change. Of 101 and 103, just 101 becomes RECEIVED and
        // takes instance id n1, while 103 stays RETRY.
        assertEquals(1, QueueMessageEntityHelper.updateList(config, Arrays.asList(101L, 103L), "RECEIVED", READY, "n1"));
        assertEquals("n1", QueueMessageEntityHelper.query(config, 101).getInstanceId());
        assertEquals("RETRY", QueueMessageEntityHelper.query(config, 103).getStatus());
        // Row 102 is READY, not RETRY, so this conditional update matches nothing and returns
        // false.
        assertFalse(QueueMessageEntityHelper.update(config, 102, "RECEIVED", new String[]{"RETRY"}));
        // Puts 103 back to READY with a reconsume count of 2 and a schedule time one minute ahead.
        assertTrue(QueueMessageEntityHelper.update(config, 103, "READY", 2, new Date(now + 60000)));
        assertEquals(2, QueueMessageEntityHelper.query(config, 103).getReConsumeTime());
        // Resets the v1 rows that are RECEIVED under instance n1 back to READY. Only 101 matches.
        assertEquals(1, QueueMessageEntityHelper.updateList("v1", config, "READY", new String[]{"RECEIVED"}, "n1"));

        // After the resets, 101, 103 and 104 of queue qa are all READY, which gives 3.
        assertEquals(3, QueueMessageEntityHelper.count("v1", config, "qa", READY));
        // A null status array is accepted, and an unknown queue counts 0.
        assertEquals(0, QueueMessageEntityHelper.count("v1", config, "none", null));
        // Gives per-queue counts for vhost v1 with an empty queue filter. qa is expected first
        // with 3, followed by qb.
        List<QueueMessageStatistics> statistics = QueueMessageEntityHelper.countStatus("v1", config, "");
        assertEquals(2, statistics.size());
        assertEquals("qa", statistics.get(0).getQueueName());
        assertEquals(3, statistics.get(0).getCountSize());

        // An empty id list deletes nothing and returns false.
        assertFalse(QueueMessageEntityHelper.deleteList("v1", config, Collections.emptyList()));
        assertTrue(QueueMessageEntityHelper.deleteList("v1", config, Collections.singletonList(101L)));
        // The call returns the number of rows deleted. The unknown id 999 adds nothing to the 1
        // row removed for 102.
        assertEquals(1, QueueMessageEntityHelper.deleteIdList("v1", config, Arrays.asList(102L, 999L)));
        // Deleting by queue qa with no further filters removes the remaining rows 103 and 104.
        assertEquals(2, QueueMessageEntityHelper.deleteList("v1", config, "qa", null, null));
        assertNull(QueueMessageEntityHelper.query(config, 104));
    }

    @Test
    public void todoMessagesKeepTheirOwnTable() {
        long now = System.currentTimeMillis();
        QueueTodoMessageEntityHelper.insert(config, todo(201, "ta", now - 1000));
        QueueTodoMessageEntityHelper.batchInsert(config, Arrays.asList(todo(202, "tb", now), todo(203, "ta", now + 1000)));
        assertArrayEquals("todo201".getBytes(StandardCharsets.UTF_8), QueueTodoMessageEntityHelper.query(config, 201).getMsgData());
        // The same id is absent from the message table, which shows that to-do rows are kept
        // apart.
        assertNull(QueueMessageEntityHelper.query(config, 201));
        // Returns only READY rows of queue ta, in schedule order: 201 at now-1000, then 203 at
        // now+1000.
        assertEquals(Arrays.asList(201L, 203L), QueueTodoMessageEntityHelper.queryList("v2", config, 10, READY, "ta")
                .stream().map(QueueMessageEntity::getId).collect(Collectors.toList()));
        // A null queue name means every queue of vhost v2.
        assertEquals(3, QueueTodoMessageEntityHelper.queryListForMsgdata("v2", config, 10, READY, null).size());
        assertTrue(QueueTodoMessageEntityHelper.update(config, 201, "RECEIVED"));
        assertTrue(QueueTodoMessageEntityHelper.updateList(config, Collections.singletonList(202L), "RECEIVED"));
        // After 201 and 202 become RECEIVED, only 203 is still READY.
        assertEquals(1, QueueTodoMessageEntityHelper.queryList("v2", config, 10, READY, null).size());
        // Distinct queue names count rows of any status. Queue tb is still listed although its
        // only row is RECEIVED.
        assertEquals(2, QueueTodoMessageEntityHelper.queryDistanctQueueName("v2", config).size());
        // The wrapper built with app id app and queue tb is expected in the result. Its first
        // argument, x, matches no stored value.
        assertTrue(QueueTodoMessageEntityHelper.queryDistanctQueueName("v2", config)
                .contains(new PigeonNoRouteQueueNameWrapper("x", "app", "tb")));
        // Deletes READY rows scheduled before one minute from now. Only 203 is READY, so the count
        // is 1.
        assertEquals(1, QueueTodoMessageEntityHelper.deleteList("v2", config, new Date(now + 60000), new String[]{"READY"}));
        // Removing 201 and 202 leaves vhost v2 with no rows, so no distinct queue names remain.
        assertTrue(QueueTodoMessageEntityHelper.deleteList(config, Arrays.asList(201L, 202L)));
        assertEquals(0, QueueTodoMessageEntityHelper.queryDistanctQueueName("v2", config).size());
    }

    /**
     * Create, update and schedule times all take schTime, so ordering checks rest on a single
     * value.
     */
    private static QueueMessageEntity message(long id, String queueName, String status, long schTime) {
        return new QueueMessageEntity().setId(id).setVhost("v1").setQueueName(queueName).setRegion("r")
                .setMsgData(("body" + id).getBytes(StandardCharsets.UTF_8)).setStatus(status)
                .setCreateTime(new Date(schTime)).setUpdateTime(new Date(schTime)).setSchTime(new Date(schTime));
    }

    private static QueueTodoMessageEntity todo(long id, String queueName, long schTime) {
        QueueTodoMessageEntity entity = new QueueTodoMessageEntity();
        // The app id app set here is what the distinct-queue-name check compares against.
        entity.setId(id).setVhost("v2").setQueueName(queueName).setRegion("r").setAppId("app")
                .setMsgData(("todo" + id).getBytes(StandardCharsets.UTF_8)).setStatus("READY")
                .setCreateTime(new Date(schTime)).setUpdateTime(new Date(schTime)).setSchTime(new Date(schTime));
        return entity;
    }

    private static List<Long> ids(List<QueueMessageEntity> entities) {
        return entities.stream().map(QueueMessageEntity::getId).collect(Collectors.toList());
    }
}
