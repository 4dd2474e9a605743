/*
 * Store config for business type pigeon, routed by a constant key, so its tables are
 * T_CBS_MQ_QUEUE_PIGEON, T_CBS_MQ_MSG_PIGEON and T_CBS_MQ_TODO_MSG_PIGEON.
 */
package kd.bos.pigeon.core.store.db;

import kd.bos.pigeon.core.constant.PigeonConstant;

/**
 * Default store db config 本地队列的数据库定义
 */
public class PigeonStoreDbConfig implements IStoreDbConfig {

    @Override
    public String getRouteKey() {
        return PigeonConstant.STORE_ROUTEKEY_VALUE;
    }

    @Override
    public String bizType(){
        return "pigeon";
    }
}
