package kd.bos.pigeon.core.store.db;

import java.util.Locale;

/**
 * MQ store db config
 */
public interface IStoreDbConfig {
    String getRouteKey();

    default String tableNamePrefix() {
        return "T_CBS_MQ";
    }

    String bizType();

    /**
     * With the default prefix and bizType pigeon this gives T_CBS_MQ_QUEUE_PIGEON; Locale.ROOT
     * keeps the upper-casing independent of the default locale.
     */
    default String getQueueTable() {
        return tableNamePrefix() + "_QUEUE_" + bizType().toUpperCase(Locale.ROOT);
    }

    default String getQueueMessageTable() {
        return tableNamePrefix() + "_MSG_" + bizType().toUpperCase(Locale.ROOT);
    }

    default String getQueueTodoMessageTable() {
        return tableNamePrefix() + "_TODO_MSG_" + bizType().toUpperCase(Locale.ROOT);
    }
}
