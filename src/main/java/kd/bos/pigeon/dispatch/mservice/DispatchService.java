/*
 * Accepts a batch of tasks for one business type and admits each against a per-queue waiting
 * counter. It then marks the admitted messages as received in the message store and hands them to
 * the HashQueue that TaskHandlerThread drains. A task holds its waiting slot from admission until
 * its handler finishes, or until a failure path gives it back through returnWaiting. Results are
 * reported by the caller's own indices, so indexList must line up with the task list and be at
 * least as long.
 */
package kd.bos.pigeon.dispatch.mservice;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.pigeon.PigeonConsumerManager;
import kd.bos.pigeon.core.data.PigeonMessageDTO;
import kd.bos.pigeon.core.store.db.StoreDbConfigFactory;
import kd.bos.pigeon.core.store.db.helper.QueueMessageEntityHelper;
import kd.bos.pigeon.core.support.MessageStatus;
import kd.bos.pigeon.dispatch.support.DispatchTaskResultVO.DispatchTaskFailTranformation;
import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;

public class DispatchService {

    private static final Log LOGGER = LogFactory.getLog(DispatchService.class);

    private String bizType;

    private HashQueue<String, DispatchTaskDTOWrapper> taskQueue;

    public DispatchService(String bizType, HashQueue<String, DispatchTaskDTOWrapper> taskQueue) {
        this.bizType = bizType;
        this.taskQueue = taskQueue;
    }

    /**
     * cacheQueueSize is the caller's count of consumer queues; it is compared with the size of
     * this node's set of queue names to fill isCacheQueueSizeMatch.
     */
    public DispatchMServiceResponse dispatch(List<DispatchTaskDTO<?>> dispatchTaskDTOList, List<Integer> indexList, int cacheQueueSize) {
        DispatchMServiceResponse response = new DispatchMServiceResponse();
        try {
            // Tenant and account are captured here, on the calling thread, because the tasks run
            // later on other threads.
            RequestContext requestContext = RequestContext.get();
            boolean isCacheQueueSizeMatch = true;
            List<Long> idList = new ArrayList<>(dispatchTaskDTOList.size());
            List<DispatchTaskDTOWrapper> receivedDTOList = new ArrayList<>(dispatchTaskDTOList.size());
            List<Integer> receivedIndexList = new ArrayList<>(dispatchTaskDTOList.size());
            List<Integer> rejectIndexList = new ArrayList<>(dispatchTaskDTOList.size());
            List<DispatchTaskFailTranformation> rejectReasonList = new ArrayList<>(dispatchTaskDTOList.size());
            for (int index = 0; index < dispatchTaskDTOList.size(); index++) {
                DispatchTaskDTO<?> tempTaskDTO = dispatchTaskDTOList.get(index);
                String tempQueueName = tempTaskDTO.getQueueName();
                AtomicInteger tempWaiting = PigeonConsumerManager.getWaiting(tempQueueName);
                // A missing counter means the queue's consumer has stopped. This also makes the
                // cache-size check false for the whole response.
                if (tempWaiting == null) {
                    LOGGER.info("consumer for {} is stop", tempQueueName);
                    isCacheQueueSizeMatch = false;
                    rejectIndexList.add(indexList.get(index));
                    rejectReasonList.add(DispatchTaskFailTranformation.ROUTE_NOCONSUMER);
                }
                // The check and the reservation are one atomic step, so concurrent calls never
                // take more slots than are left.
                else if (tempWaiting.getAndUpdate(waiting -> waiting > 0 ? waiting - 1 : waiting) < 1){
                    // getAndUpdate returns the value before the change. With one slot left it
                    // returns 1 and leaves 0, so that task is admitted; the next task sees 0, the
                    // counter stays at 0, and it lands here.
                    rejectIndexList.add(indexList.get(index));
                    rejectReasonList.add(DispatchTaskFailTranformation.RPC_OVERCONCURRENCY);
                }
                else {
                    // The slot reserved above is given back when the task finishes in
                    // TaskHandlerThread, or on the failure paths below.
                    receivedIndexList.add(indexList.get(index));
                    receivedDTOList.add(new DispatchTaskDTOWrapper(requestContext.getTenantId(), requestContext.getAccountId(), tempTaskDTO));
                    idList.add(tempTaskDTO.getId());
                }
            }
            response.setReceivedIndexList(receivedIndexList);
            // allReceive stays false unless every task was admitted; the reject lists are set only
            // when something was turned away.
            if (rejectIndexList.size() == 0) {
                response.setAllReceive(true);
            }
            else {
                response.setRejectIndexList(rejectIndexList);
                response.setRejectReasonList(rejectReasonList);
            }
            try {
                // Moves only the admitted messages from READY or RETRY to RECEIVED, stamped with
                // this instance's id; rejected messages are not touched.
                QueueMessageEntityHelper.updateList(StoreDbConfigFactory.getDbConfigByBizType(bizType), idList, MessageStatus.RECEIVED.getDesc(), new String[]{MessageStatus.READY.getDesc(), MessageStatus.RETRY.getDesc()}, Instance.getInstanceId());
            }
            catch (Exception e) {
                LOGGER.error("updateList error", e);
                // 数据库异常返还限制
                receivedDTOList.forEach(dto -> returnWaiting(dto.getTaskDTO().getQueueName()));
                // When the store update fails no task is queued, so every task in the batch is
                // reported as rejected with RPC_OVERCONCURRENCY, including tasks already rejected
                // for another reason.
                response.setAllReceive(false);
                response.setReceivedIndexList(new ArrayList<>());
                List<Integer> dbErrorRejectIndexList = new ArrayList<>(dispatchTaskDTOList.size());
                List<DispatchTaskFailTranformation> dbErrorRejectReasonList = new ArrayList<>(dispatchTaskDTOList.size());
                for (int index = 0; index < dispatchTaskDTOList.size(); index++) {
                    dbErrorRejectIndexList.add(indexList.get(index));
                    dbErrorRejectReasonList.add(DispatchTaskFailTranformation.RPC_OVERCONCURRENCY);
                }
                response.setRejectIndexList(dbErrorRejectIndexList);
                response.setRejectReasonList(dbErrorRejectReasonList);
                response.setTaskQueueSize(taskQueue.size());
                response.setCacheQueueSizeMatch(isCacheQueueSizeMatch && cacheQueueSize == PigeonConsumerManager.getQueueNameSet().size());
                return response;
            }
            // put blocks while the queue is at capacity. A task not queued because the wait was
            // interrupted gives its slot back and returns to its former status in the store, and
            // the interrupt is kept.
            receivedDTOList.forEach(e -> {
                try {
                    // Keyed by queue name, so all tasks of one queue land in the same HashQueue
                    // shard.
                    taskQueue.put(e.getTaskDTO().getQueueName(), e);
                } catch (InterruptedException interrupted) {
                    returnWaiting(e.getTaskDTO().getQueueName());
                    // Restores the status the message carried when it was dispatched, and only
                    // where the store still shows it as RECEIVED.
                    QueueMessageEntityHelper.update(StoreDbConfigFactory.getDbConfigByBizType(bizType), e.getTaskDTO().getId(),
                            ((PigeonMessageDTO) e.getTaskDTO().getT()).getStatus(), new String[]{MessageStatus.RECEIVED.getDesc()});
                    Thread.currentThread().interrupt();
                }
            });
            // Counts the tasks from all queues of this business type that are still waiting for
            // the handler thread.
            response.setTaskQueueSize(taskQueue.size());
            response.setCacheQueueSizeMatch(isCacheQueueSizeMatch && cacheQueueSize == PigeonConsumerManager.getQueueNameSet().size());
        } catch (Exception e) {
            // Any other failure is only logged, and the response goes back with whatever fields
            // were set before it.
            LOGGER.error("dispatch error", e);
        }
        return response;
    }

    /**
     * Gives a reserved waiting slot back, unless the queue's consumer has stopped and its counter
     * is gone.
     */
    static void returnWaiting(String queueName) {
        // Also called by TaskHandlerThread when a task's handler finishes or its submission fails.
        AtomicInteger waiting = PigeonConsumerManager.getWaiting(queueName);
        if (waiting != null)
            waiting.incrementAndGet();
    }

}
