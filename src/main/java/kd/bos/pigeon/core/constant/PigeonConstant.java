/*
 * Holds pigeon's tunable settings as mutable public static fields that other code reads directly.
 * Each setting starts from a hard-coded default. At class load, ConfigurationUtil overwrites it
 * with any configured value, and a change listener then re-reads it from the system property with
 * the same key. The first static block also picks the run mode from system properties: an empty
 * mq.debug.queue.tag means production, a set tag with no cluster tag means standalone debugging
 * with no slaves, and a set tag plus a cluster tag means cluster debugging.
 */
package kd.bos.pigeon.core.constant;

import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;

public class PigeonConstant {
    public static final String APPID = "pigeon";
    //pigeon的存储节点拥有 sys路由标签，pigeon路由可以根据该标签分配到合适的存储节点上
    public static final String STORE_ROUTEKEY_VALUE = System.getProperty("mq.pigeon.store.routekey", "sys");

    public static final String ELECTOR_SLAVE_NUMBER_KEY = "mq.pigeon.elector.slave.number";

    /**
     * At most one of these two flags becomes true, and only the first static block sets them. Both
     * stay false in production mode.
     */
    public static boolean LOCAL_SERVER_STANDALONE = false;
    public static boolean LOCAL_SERVER_CLUSTER = false;

    public static final String LOCAL_SERVER_CLUSTER_KEY = "mq.pigeon.local.cluster.tag";

    //选主时的从节点数
    public static int ELECTOR_SLAVE_NUMBER_VALUE = 1;

    static {
        // An absent property falls back to the empty default, which sends control to the
        // production branch.
        String queueTag = System.getProperty("mq.debug.queue.tag", "");
        if (StringUtils.isNotEmpty(queueTag)) {
            // Read once from system properties at class load.
            String pigeonClusterTag = System.getProperty(LOCAL_SERVER_CLUSTER_KEY, "");
            // In standalone mode the slave count is fixed at zero. This branch neither reads the
            // configuration nor registers a listener, so later changes to the key have no effect.
            if (StringUtils.isEmpty(pigeonClusterTag)) {
                // 队列标签不为空；pigeon集群标签为空；本地服务器单点模式（单点调试模式）
                LOCAL_SERVER_STANDALONE = true;
                // 单点模式下默认主数，无从属节点数。
                ELECTOR_SLAVE_NUMBER_VALUE = 0;
            } else {
                // 队列标签不为空；pigeon集群标签不为空；本地服务器集群模式（集群调试模式）
                LOCAL_SERVER_CLUSTER = true;
                // The fallback here is 1, because the field initializer above runs before this
                // block.
                ELECTOR_SLAVE_NUMBER_VALUE = ConfigurationUtil.getInteger(ELECTOR_SLAVE_NUMBER_KEY, ELECTOR_SLAVE_NUMBER_VALUE);
                ConfigurationUtil.observeChange(ELECTOR_SLAVE_NUMBER_KEY, new ConfigurationChangeListener() {
                    @Override
                    public void onChange(Object key, Object newValue) {
                        // The listener ignores its key and newValue arguments and calls
                        // Integer.getInteger, which parses the system property named by
                        // ELECTOR_SLAVE_NUMBER_KEY.
                        ELECTOR_SLAVE_NUMBER_VALUE = Integer.getInteger(ELECTOR_SLAVE_NUMBER_KEY);
                    }
                });
            }
        } else {
            // 队列标签为空：生产环境模式。
            ELECTOR_SLAVE_NUMBER_VALUE = ConfigurationUtil.getInteger(ELECTOR_SLAVE_NUMBER_KEY, ELECTOR_SLAVE_NUMBER_VALUE);
            // Production sets up the slave count the same way as cluster mode, so the two differ
            // only in the LOCAL_SERVER_CLUSTER flag.
            ConfigurationUtil.observeChange(ELECTOR_SLAVE_NUMBER_KEY, new ConfigurationChangeListener() {
                @Override
                public void onChange(Object key, Object newValue) {
                    ELECTOR_SLAVE_NUMBER_VALUE = Integer.getInteger(ELECTOR_SLAVE_NUMBER_KEY);
                }
            });
        }
    }

    /**
     * Each setting below repeats one pattern: a private key, a public default, then a static block
     * that reads the configured value and registers a listener. Static initializers run in textual
     * order, so the field must stay above its block; an initializer placed after the block would
     * overwrite the configured value.
     */
    private static final String ELECTOR_WAIT_TIME_KEY = "mq.pigeon.elector.wait.time";
    //自动计算元数据数据时，数据结果等待时长
    public static int ELECTOR_WAIT_TIME_VALUE = 2 * 60 * 1000;

    static {
        // A configured value replaces the default of 2 * 60 * 1000 = 120000; otherwise that
        // default is kept.
        ELECTOR_WAIT_TIME_VALUE = ConfigurationUtil.getInteger(ELECTOR_WAIT_TIME_KEY, ELECTOR_WAIT_TIME_VALUE);
        ConfigurationUtil.observeChange(ELECTOR_WAIT_TIME_KEY, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                ELECTOR_WAIT_TIME_VALUE = Integer.getInteger(ELECTOR_WAIT_TIME_KEY);
            }
        });
    }

    private static final String BROADCAST_BATCH_SIZE_KEY = "mq.pigeon.broadcast.batch.size";
    // 小包广播发送消息，每批次的数量
    public static int BROADCAST_BATCH_SIZE_VALUE = 100;

    static {
        // With nothing configured, each broadcast batch holds up to 100 messages.
        BROADCAST_BATCH_SIZE_VALUE = ConfigurationUtil.getInteger(BROADCAST_BATCH_SIZE_KEY, BROADCAST_BATCH_SIZE_VALUE);
        ConfigurationUtil.observeChange(BROADCAST_BATCH_SIZE_KEY, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                BROADCAST_BATCH_SIZE_VALUE = Integer.getInteger(BROADCAST_BATCH_SIZE_KEY);
            }
        });
    }

    private static final String MQ_PIGEON_TASK_GENERALMESSAGE_INTERVAL_KEY = "mq.pigeon.task.generalmessage.interval";
    // 扫描普通消息定时任务的时间间隔(单位：毫秒)，默认500ms
    public static int MQ_PIGEON_TASK_GENERALMESSAGE_INTERVAL_VALUE = 500;

    static {
        MQ_PIGEON_TASK_GENERALMESSAGE_INTERVAL_VALUE = ConfigurationUtil.getInteger(MQ_PIGEON_TASK_GENERALMESSAGE_INTERVAL_KEY, MQ_PIGEON_TASK_GENERALMESSAGE_INTERVAL_VALUE);
        ConfigurationUtil.observeChange(MQ_PIGEON_TASK_GENERALMESSAGE_INTERVAL_KEY, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                MQ_PIGEON_TASK_GENERALMESSAGE_INTERVAL_VALUE = Integer.getInteger(MQ_PIGEON_TASK_GENERALMESSAGE_INTERVAL_KEY);
            }
        });
    }

    private static final String MQ_PIGEON_TASK_BIGMESSAGE_MIN_INTERVAL_KEY = "mq.pigeon.task.bigmessage.min.interval";
    // 扫描大包消息最小定时时间间隔
    public static int MQ_PIGEON_TASK_BIGMESSAGE_MIN_INTERVAL_VALUE = 100;

    static {
        // The minimum (default 100) and maximum (default 10000) are read under separate keys,
        // independently of each other.
        MQ_PIGEON_TASK_BIGMESSAGE_MIN_INTERVAL_VALUE = ConfigurationUtil.getInteger(MQ_PIGEON_TASK_BIGMESSAGE_MIN_INTERVAL_KEY, MQ_PIGEON_TASK_BIGMESSAGE_MIN_INTERVAL_VALUE);
        ConfigurationUtil.observeChange(MQ_PIGEON_TASK_BIGMESSAGE_MIN_INTERVAL_KEY, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                MQ_PIGEON_TASK_BIGMESSAGE_MIN_INTERVAL_VALUE = Integer.getInteger(MQ_PIGEON_TASK_BIGMESSAGE_MIN_INTERVAL_KEY);
            }
        });
    }

    private static final String MQ_PIGEON_TASK_BIGMESSAGE_MAX_INTERVAL_KEY = "mq.pigeon.task.bigmessage.max.interval";
    // 扫描大包消息最大定时时间间隔
    public static int MQ_PIGEON_TASK_BIGMESSAGE_MAX_INTERVAL_VALUE = 10000;

    static {
        MQ_PIGEON_TASK_BIGMESSAGE_MAX_INTERVAL_VALUE = ConfigurationUtil.getInteger(MQ_PIGEON_TASK_BIGMESSAGE_MAX_INTERVAL_KEY, MQ_PIGEON_TASK_BIGMESSAGE_MAX_INTERVAL_VALUE);
        ConfigurationUtil.observeChange(MQ_PIGEON_TASK_BIGMESSAGE_MAX_INTERVAL_KEY, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                MQ_PIGEON_TASK_BIGMESSAGE_MAX_INTERVAL_VALUE = Integer.getInteger(MQ_PIGEON_TASK_BIGMESSAGE_MAX_INTERVAL_KEY);
            }
        });
    }

    private static final String MQ_PIGEON_TASK_CLEARMESSAGE_INTERVAL_KEY = "mq.pigeon.task.clearmessage.interval";
    //清理消息存储表定时任务的时间间隔(单位：毫秒)，默认60*60*1000毫秒
    public static int MQ_PIGEON_TASK_CLEARMESSAGE_INTERVAL_VALUE = 60 * 60 * 1000;

    static {
        // The default is 60 * 60 * 1000 = 3600000 ms, which is one hour.
        MQ_PIGEON_TASK_CLEARMESSAGE_INTERVAL_VALUE = ConfigurationUtil.getInteger(MQ_PIGEON_TASK_CLEARMESSAGE_INTERVAL_KEY, MQ_PIGEON_TASK_CLEARMESSAGE_INTERVAL_VALUE);
        ConfigurationUtil.observeChange(MQ_PIGEON_TASK_CLEARMESSAGE_INTERVAL_KEY, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                MQ_PIGEON_TASK_CLEARMESSAGE_INTERVAL_VALUE = Integer.getInteger(MQ_PIGEON_TASK_CLEARMESSAGE_INTERVAL_KEY);
            }
        });
    }


    private static final String MQ_PIGEON_DISPATCH_SERVICEINFO_TASKQUEUE_TIMEOUT_KEY = "mq.pigeon.dispatch.serviceinfo.taskqueue.timeout";
    public static long MQ_PIGEON_DISPATCH_SERVICEINFO_TASKQUEUE_TIMEOUT_VALUE = 7000;

    static{
        // Unlike the int settings above, this one is a long with a default of 7000. It is read
        // with ConfigurationUtil.getLong, and its listener re-reads it with Long.getLong on the
        // same key.
        MQ_PIGEON_DISPATCH_SERVICEINFO_TASKQUEUE_TIMEOUT_VALUE = ConfigurationUtil.getLong(MQ_PIGEON_DISPATCH_SERVICEINFO_TASKQUEUE_TIMEOUT_KEY,MQ_PIGEON_DISPATCH_SERVICEINFO_TASKQUEUE_TIMEOUT_VALUE);
        ConfigurationUtil.observeChange(MQ_PIGEON_DISPATCH_SERVICEINFO_TASKQUEUE_TIMEOUT_KEY,new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                MQ_PIGEON_DISPATCH_SERVICEINFO_TASKQUEUE_TIMEOUT_VALUE = Long.getLong(MQ_PIGEON_DISPATCH_SERVICEINFO_TASKQUEUE_TIMEOUT_KEY);
            }
        });
    }
}
