package kd.bos.mq.pigeon;

import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import kd.bos.pigeon.core.data.PigeonMessageDTO;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.StoreDbConfigFactory;
import kd.bos.pigeon.core.store.db.entity.QueueMessageEntity;
import kd.bos.pigeon.core.store.db.helper.QueueMessageEntityHelper;
import kd.bos.pigeon.core.support.MessageStatus;

/**
 * Stand-in for the application side of the pigeon queue: consumers registered by queue name, each
 * with its concurrency and waiting counters (both start at the concurrency).
 */
public class PigeonConsumerManager {

    private static final Map<String, Consumer<byte[]>> queueName2consumerMap = new ConcurrentHashMap<>();
    private static final Map<String, AtomicInteger> queueName2concurrencyMap = new ConcurrentHashMap<>();
    private static final Map<String, AtomicInteger> queueName2waitingMap = new ConcurrentHashMap<>();

    public static void register(String queueName, int concurrency, Consumer<byte[]> consumer) {
        queueName2concurrencyMap.put(queueName, new AtomicInteger(concurrency));
        queueName2waitingMap.put(queueName, new AtomicInteger(concurrency));
        queueName2consumerMap.put(queueName, consumer);
    }

    public static void unregister(String queueName) {
        queueName2consumerMap.remove(queueName);
        queueName2concurrencyMap.remove(queueName);
        queueName2waitingMap.remove(queueName);
    }

    /**
     * Null for a queue with no consumer.
     */
    public static AtomicInteger getConcurrency(String queueName) {
        return queueName2concurrencyMap.get(queueName);
    }

    public static AtomicInteger getWaiting(String queueName) {
        return queueName2waitingMap.get(queueName);
    }

    public static Set<String> getQueueNameSet() {
        return Collections.unmodifiableSet(queueName2consumerMap.keySet());
    }

    /**
     * Hands the stored body to the queue's consumer and deletes the message; a consumer that
     * throws sends it to RETRY.
     */
    public static void innerHandleDelivery(String bizType, String queueName, PigeonMessageDTO messageDTO) {
        IStoreDbConfig storeDbConfig = StoreDbConfigFactory.getDbConfigByBizType(bizType);
        QueueMessageEntity messageEntity = QueueMessageEntityHelper.query(storeDbConfig, messageDTO.getId());
        if (messageEntity == null) {
            return;
        }
        try {
            queueName2consumerMap.get(queueName).accept(messageEntity.getMsgData());
        } catch (RuntimeException e) {
            QueueMessageEntityHelper.update(storeDbConfig, messageDTO.getId(), MessageStatus.RETRY.getDesc(),
                    messageEntity.getReConsumeTime() + 1, new Date());
            throw e;
        }
        QueueMessageEntityHelper.deleteIdList(messageEntity.getVhost(), storeDbConfig, Collections.singletonList(messageDTO.getId()));
    }
}
