/*
 * Runs one long-lived loop per business type that takes tasks from the shared HashQueue and hands
 * each to a worker pool for delivery through PigeonConsumerManager. Before submitting, it reserves
 * a slot from the queue's concurrency counter; if none is free, the task goes back into the queue.
 * If the queue's consumer has stopped, the task is returned to the message store through
 * returnSchedule. A running task releases two counters when it ends: its concurrency slot and the
 * waiting slot DispatchService reserved on admission.
 */
package kd.bos.pigeon.dispatch.mservice;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metric.Gauger;
import kd.bos.metric.MetricSystem;
import kd.bos.mq.pigeon.PigeonConsumerManager;
import kd.bos.pigeon.core.data.PigeonMessageDTO;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.StoreDbConfigFactory;
import kd.bos.pigeon.core.store.db.entity.QueueMessageEntity;
import kd.bos.pigeon.core.store.db.helper.QueueMessageEntityHelper;
import kd.bos.pigeon.core.support.MessageStatus;
import kd.bos.pigeon.core.support.PigeonRequestContextUtil;
import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;
import kd.bos.resource.balancer.Configs;
import kd.bos.resource.balancer.KDThreadPoolFactory;
import kd.bos.resource.balancer.allocator.threadpool.KDThreadPoolEnum;
import kd.bos.resource.balancer.allocator.threadpool.KDThreadPoolExecutor;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

class TaskHandlerThread extends Thread {

    private static final Log LOGGER = LogFactory.getLog(TaskHandlerThread.class);

    /**
     * Maximum size of both worker pools, read once from a system property with 32 as the default.
     * A non-numeric value makes class initialisation fail in parseInt.
     */
    private static final String maxPoolCount = System.getProperty("mq.consumer.maxpoolsize", "32");
    private static final ThreadPool originThreadPool = ThreadPools.newCachedThreadPool("MqConsumer", 5, Integer.parseInt(maxPoolCount));
    /**
     * Which of the two pools gets a task is decided per task by
     * Configs.isPigeonResourceBalanceEnable().
     */
    private static final KDThreadPoolExecutor multiTenantThreadPool = KDThreadPoolFactory.getOrCreate(KDThreadPoolEnum.MQ.getResourceName(), 5, Integer.parseInt(maxPoolCount));

    private static final AtomicInteger receivedMessageSize = new AtomicInteger(0);

    static {
        // Each read of the gauge returns the number of tasks submitted since the previous read and
        // resets the counter to zero.
        MetricSystem.gauge("kd.metrics.mq.pigeon.received.message.size", () -> {
            Gauger<Integer> metricsObj = new Gauger<>();
            metricsObj.setValueSupplier(() -> {
                return receivedMessageSize.getAndSet(0);
            });
            return metricsObj;
        });
    }

    private final String threadName;

    private final String bizType;

    private final HashQueue<String, DispatchTaskDTOWrapper> taskQueue;

    /**
     * Tasks of this business type currently running on a pool thread; exposed through
     * DispatchServiceFactory.getActiveThreadCount.
     */
    private final AtomicInteger activeThreadCount;

    public TaskHandlerThread(String bizType, HashQueue<String, DispatchTaskDTOWrapper> taskQueue) {
        super("TaskHandlerThread_" + bizType);
        this.threadName = "TaskHandlerThread_" + bizType;
        this.bizType = bizType;
        this.taskQueue = taskQueue;
        this.activeThreadCount = new AtomicInteger(0);
    }

    @Override
    public void run() {
        // Queues that have missed a concurrency slot since their last success; a queue waits only
        // on its second consecutive miss.
        Set<String> waitQueueSet = new HashSet<>();
        while (true) {
            DispatchTaskDTOWrapper taskDTOWrapper = null;
            try {
                // take blocks until a task is available. Any throwable here, an interrupt
                // included, is logged by the outer catch and the loop goes on, so the thread never
                // leaves run.
                taskDTOWrapper = taskQueue.take();
                String queueName = taskDTOWrapper.getTaskDTO().getQueueName();
                AtomicInteger concurrency = PigeonConsumerManager.getConcurrency(queueName);
                if (concurrency == null) {
                    LOGGER.info("queueName={} lose concurrency", queueName);
                    // 消费者被停掉, 消息退回
                    DispatchTaskDTOWrapper finalTaskDTOWrapper = taskDTOWrapper;
                    Runnable runnable = () -> {
                        try {
                            returnSchedule(finalTaskDTOWrapper);
                        } catch (Exception e) {
                            LOGGER.error("returnScheduleError", e);
                        }
                    };
                    if (Configs.isPigeonResourceBalanceEnable()) {
                        multiTenantThreadPool.execute(runnable);
                        continue;
                    }
                    originThreadPool.execute(runnable);
                    continue;
                }
                if (concurrency.get() < 1) {
                    // 当前并发没空间了, 放回队列并等待一会
                    taskQueue.addFirst(queueName, taskDTOWrapper);
                    taskQueue.moveMatchToEnd(queueName, wrapper -> Objects.equals(queueName, wrapper.getTaskDTO().getQueueName()));
                    if (waitQueueSet.contains(queueName)) {
                        // A repeat miss parks this thread for 50 ms (50 × 1,000,000 ns), which
                        // pauses every queue of this business type, since they share this one
                        // loop.
                        LockSupport.parkNanos(50 * 1000000L);
                    } else {
                        waitQueueSet.add(queueName);
                    }
                } else {
                    waitQueueSet.remove(queueName);
                    // Reserved here before submission; the worker's finally block, or the
                    // submission catch below, gives it back.
                    concurrency.decrementAndGet();
                    PigeonRequestContextUtil.createDbRequestContext(taskDTOWrapper.getTenantId(), taskDTOWrapper.getAccountId());

                    DispatchTaskDTOWrapper innerTaskDTOWrapper = taskDTOWrapper;
                    try {
                        Runnable runnable = () -> {
                            try {
                                activeThreadCount.incrementAndGet();
                                DispatchTaskDTO<?> taskDTO = innerTaskDTOWrapper.getTaskDTO();
                                PigeonConsumerManager.innerHandleDelivery(bizType, queueName, (PigeonMessageDTO) taskDTO.getT());
                            } catch (Exception e) {
                                LOGGER.error("handleMessageError", e);
                            } finally {
                                // Releases both reservations whether delivery succeeded or threw,
                                // so both counters are back where they were before this task.
                                concurrency.incrementAndGet();
                                DispatchService.returnWaiting(queueName);
                                activeThreadCount.decrementAndGet();
                            }
                        };
                        // Counted for the gauge at submission, before it is known whether the pool
                        // accepts the task.
                        receivedMessageSize.incrementAndGet();
                        if (Configs.isPigeonResourceBalanceEnable()) {
                            multiTenantThreadPool.execute(runnable);
                        } else {
                            originThreadPool.execute(runnable);
                        }
                    } catch (Throwable t) {
                        /*
                         * 这时, taskDTOWrapper不为空, 可以退回调度
                         */
                        // Any submission failure, a resource-balancing rejection or another, returns
                        // the task to the store, and both slots are released even if that fails.
                        try {
                            returnSchedule(taskDTOWrapper);
                        } finally {
                            concurrency.incrementAndGet();
                            DispatchService.returnWaiting(queueName);
                        }
                    }
                }
            } catch (Throwable t) {
                LOGGER.error("TaskHandlerThread run error", t);
            }
        }
    }

    /**
     * Returns an undelivered task to the store as READY or, if it has been consumed before, as
     * RETRY. It runs under the task's own tenant and account context.
     */
    private void returnSchedule(DispatchTaskDTOWrapper taskDTOWrapper) {
        PigeonRequestContextUtil.createDbRequestContext(taskDTOWrapper.getTenantId(), taskDTOWrapper.getAccountId());
        IStoreDbConfig storeDbConfig = StoreDbConfigFactory.getDbConfigByBizType(bizType);
        QueueMessageEntity messageEntity = QueueMessageEntityHelper.query(storeDbConfig, taskDTOWrapper.getTaskDTO().getId());
        // Example: reConsumeTime 0 gives READY; reConsumeTime 2 gives RETRY.
        int reConsumeTime = messageEntity.getReConsumeTime();
        String updateStatus = MessageStatus.READY.getDesc();
        if (reConsumeTime > 0) {
            updateStatus = MessageStatus.RETRY.getDesc();
        }
        // Only a message still marked RECEIVED is reset; one whose status has already moved on
        // stays as it is.
        QueueMessageEntityHelper.update(storeDbConfig, taskDTOWrapper.getTaskDTO().getId(), updateStatus, new String[] {MessageStatus.RECEIVED.getDesc()});
    }

    public int getActiveThreadCount() {
        return this.activeThreadCount.get();
    }

}
