/*
 * Declares the two tenant-scoped settings the counter code reads, each with its lookup key,
 * default and description. AtomicIncrConfigItem stores these three values and resolves a setting
 * through ConfigurationUtil, handing over the stored default. getBoolean serves the switch between
 * the database function and the SQL loop, and getInteger serves the distributed lock timeout.
 */
package kd.bos.atomicincr.config;

import kd.bos.util.ConfigurationUtil;

public class AtomicIncrConfig {

    /**
     * desc 是否通过数据库函数执行递增
     * default true
     */
    public static final AtomicIncrConfigItem<Boolean> ATOMIC_INCR_EXECBY_FUNCTION = new AtomicIncrConfigItem<Boolean>("atomic.execby.function.enable", true, "Atomic service exec incr by function enbale");
    /**
     * desc 原子分布式锁的超时时间
     * default 30000
     */
    public static final AtomicIncrConfigItem<Integer> ATOMIC_INCR_LOCK_TIMEOUT = new AtomicIncrConfigItem<Integer>("atomic.dlock.timeout", 30000, "Atomic service exec incr dlock timeout");

    public static class AtomicIncrConfigItem<T> {
        private final String key;
        private final T defaultValue;
        private final String description;

        public AtomicIncrConfigItem(String key, T defaultValue, String description) {
            this.key = key;
            this.defaultValue = defaultValue;
            this.description = description;
        }

        /**
         * tenantId is passed on, here and in getInteger, so the value can differ per tenant.
         */
        public boolean getBoolean(String tenantId) {
            return ConfigurationUtil.getBoolean(key, (Boolean) defaultValue, tenantId);
        }

        public Integer getInteger(String tenantId) {
            return ConfigurationUtil.getInteger(key, (Integer) defaultValue, tenantId);
        }

        @Override
        public String toString() {
            // Shows key, default and description, for example "[atomic.dlock.timeout=30000,Atomic
            // service exec incr dlock timeout]".
            return String.format("[%s=%s,%s]", key, defaultValue, description);
        }
    }


}
