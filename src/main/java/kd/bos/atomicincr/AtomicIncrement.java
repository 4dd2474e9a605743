/*
 * Gives callers a per-module counter facade over the shared AtomicIncrService: each public call
 * checks the key, appends the module as a suffix, and forwards to the service. Instances are
 * cached one per module in a static map, while the service field is static and shared by all
 * instances. incr and decr first call setnx to create a missing key at 0. setnx and compareAndSet
 * guard their read-then-write with a distributed lock named after the unsuffixed key, waiting up
 * to the tenant's configured lock timeout.
 */
package kd.bos.atomicincr;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.atomicincr.config.AtomicIncrConfig;
import kd.bos.atomicincr.impl.DBAtomicIncrServiceImpl;
import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkPublic;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SdkPublic
public class AtomicIncrement {
    // atomicIncrement_key_module构成联合主键
    private final String module;
    /**
     * Cache of instances keyed by module name; it is only filled inside getInstance.
     */
    private static final ConcurrentHashMap<String, AtomicIncrement> atomicIncrementMap = new ConcurrentHashMap<>();
    /**
     * Shared by every instance and assigned a new database implementation each time an instance is
     * constructed; it is volatile, so other threads see the latest assignment.
     */
    public static volatile AtomicIncrService atomicIncrService = null;
    Logger logger = LoggerFactory.getLogger(AtomicIncrement.class);

    private AtomicIncrement(String module) {
        this.module = module;
        atomicIncrService = new DBAtomicIncrServiceImpl();
    }

    /**
     * Double-checked lookup: the unsynchronized get serves the common case, and the second get
     * inside the lock stops two threads from each constructing an instance for the same module.
     */
    public static AtomicIncrement getInstance(String module) {
        AtomicIncrement instance = atomicIncrementMap.get(module);
        if (instance == null) {
            synchronized (atomicIncrementMap) {
                instance = atomicIncrementMap.get(module);
                if (instance == null) {
                    instance = new AtomicIncrement(module);
                    atomicIncrementMap.put(module, instance);
                }
            }
        }
        return instance;
    }

    public boolean exist(String key) {
        verifyKey(key);
        key = generateKey(key);
        return atomicIncrService.exist(key);
    }

    public Long get(String key) {
        verifyKey(key);
        key = generateKey(key);
        return atomicIncrService.get(key);
    }

    /**
     * Returns one entry per input key, keyed by the original key, and a key with no stored row
     * maps to null. A null or empty set returns an empty map without calling the service.
     */
    public Map<String, Long> batchGet(Set<String> keys) {
        if (keys == null || keys.isEmpty()) {
            return new HashMap<>();
        }
        Set<String> newKeys = new HashSet<>(keys.size());
        for (String key : keys) {
            verifyKey(key);
            newKeys.add(generateKey(key));
        }
        Map<String, Long> map = atomicIncrService.batchGet(newKeys);
        Map<String, Long> resMap = new HashMap<>(keys.size());
        // Service results are keyed by the suffixed key, so each original key is run through
        // generateKey again to find its value.
        for (String key : keys) {
            resMap.put(key, map.get(generateKey(key)));
        }
        return resMap;
    }

    /**
     * Creates the key with initValue only when it is absent; an existing value is left untouched.
     */
    public void setnx(String key, long initValue) {
        verifyKey(key);
        if (exist(key)) {
            return;
        }
        DLock dLock = null;
        try {
            dLock = DLock.create("AtomicIncrement_init_" + key);
            Integer timeout = AtomicIncrConfig.ATOMIC_INCR_LOCK_TIMEOUT.getInteger(RequestContext.get().getTenantId());
            if (dLock.tryLock(timeout)) {
                // 双重检测
                if (exist(key)) {
                    return;
                }
                key = generateKey(key);
                atomicIncrService.insert(key, initValue);
            } else {
                throw new KDException(BosErrorCode.atomicIncr_setnxError, "AtomicIncrement setnx trylock failed! key: " + key);
            }
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            // Any other exception, such as a failure inside the service, is wrapped under the
            // setnx error code, while KDExceptions pass through unchanged.
            throw new KDException(e, BosErrorCode.atomicIncr_setnxError, "AtomicIncrement setnx error: " + e.getMessage(), e);
        } finally {
            if (dLock != null) {
                // Runs on the early return after the second existence check too, so the lock is
                // released on every path where it was created.
                dLock.unlock();
            }
        }
    }

    public Long decr(String key) {
        return decr(key, 1);
    }

    /**
     * Example: decr("a", 3) on a missing key first creates it at 0, then adds -3 and returns -3.
     */
    public Long decr(String key, int step) {
        verifyValue(step);
        verifyKey(key);
        setnx(key, 0L);
        step = -step;
        key = generateKey(key);
        Long decr = atomicIncrService.incr(key, Long.valueOf(step));
        // A null from the service, as when no row exists for the key, becomes an exception instead
        // of a null return.
        if (decr == null) {
            String errormsg = String.format("atomic incr occur an error, key: %s, step: %s", key, step);
            throw new KDException(BosErrorCode.bOS, errormsg);
        }
        return decr;
    }

    public Long incr(String key) {
        return incr(key, 1);
    }

    /**
     * Example with module "fi": incr("seq", 5) stores under "seq_fi", returning 5 on a new key and
     * 10 on the next call.
     */
    public Long incr(String key, int step) {
        verifyValue(step);
        verifyKey(key);
        setnx(key, 0L);
        key = generateKey(key);
        Long incr = atomicIncrService.incr(key, Long.valueOf(step));
        if (incr == null) {
            String errormsg = String.format("atomic incr occur an error, key: %s, step: %s", key, step);
            throw new KDException(BosErrorCode.bOS, errormsg);
        }
        return incr;
    }

    public void del(String key) {
        verifyKey(key);
        key = generateKey(key);
        atomicIncrService.del(key);
    }

    /**
     * Raises the stored value to value only when value is strictly larger, and returns whether it
     * wrote; a missing key is not created and a value is never lowered.
     */
    public boolean compareAndSet(String key, long value) {
        verifyKey(key);
        if (value <= 0L) {
            throw new KDException(BosErrorCode.atomicIncr_invalidValue, "invalidvalue: " + value);
        }
        if (!exist(key)) {
            logger.info("not exist key: " + key);
            return false;
        }
        DLock dLock = null;
        try {
            dLock = DLock.create("AtomicIncrement_compareAndSet_" + key);
            Integer timeout = AtomicIncrConfig.ATOMIC_INCR_LOCK_TIMEOUT.getInteger(RequestContext.get().getTenantId());
            if (dLock.tryLock(timeout)) {
                Long curValue = get(key);
                // Example: current 10 with value 10 returns false, while current 10 with value 11
                // writes 11; the read happens under the lock, so callers holding it for the same
                // key do not interleave here.
                if (curValue == null || curValue >= value) {
                    logger.info("curValue is null or curValue greater than value");
                    return false;
                }
                key = generateKey(key);
                atomicIncrService.set(key, value);
                return true;
            } else {
                throw new KDException(BosErrorCode.atomicIncr_setnxError, "AtomicIncrement compareAndSet trylock failed! key: " + key);
            }
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            String errormsg = String.format("compareAndSet occur an error, key: %s, value: %s", key, value);
            throw new KDException(BosErrorCode.bOS, errormsg, e);
        } finally {
            if (dLock != null) {
                dLock.unlock();
            }
        }
    }

    /**
     * Rejects null, empty and whitespace-only keys such as "  ".
     */
    private void verifyKey(String key) {
        if (StringUtils.isEmpty(key) || StringUtils.isEmpty(key.trim())) {
            throw new KDException(BosErrorCode.atomicIncr_invalidKey, "invalidkey: " + key);
        }
    }

    /**
     * Used for step sizes, so zero and negative steps are refused; decr gets its direction by
     * negating the checked step.
     */
    private void verifyValue(long value) {
        if (value <= 0L) {
            throw new KDException(BosErrorCode.atomicIncr_invalidValue, "invalidvalue: " + value);
        }
    }

    /**
     * Example: key "seq" with module "fi" gives "seq_fi", so the same key under two modules maps
     * to two different rows.
     */
    private String generateKey(String key) {
        return key + "_" + module;
    }
}
