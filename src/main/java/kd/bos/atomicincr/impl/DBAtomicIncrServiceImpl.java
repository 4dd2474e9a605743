/*
 * Stores each counter as a table row matched on fkey, with the count in fvalue; keys arriving from
 * AtomicIncrement already carry their module suffix. Reads query the basedata route directly.
 * insert, set and del each run in a new transaction that is marked for rollback and rethrown as a
 * KDException when the statement fails. incr first tries a database function when the tenant's
 * switch allows it, and falls back to an optimistic read-then-conditional-update loop when the
 * function is missing, fails or returns no row.
 */
package kd.bos.atomicincr.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.atomicincr.AtomicIncrService;
import kd.bos.atomicincr.config.AtomicIncrConfig;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.sdk.annotation.SdkInternal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SdkInternal
public class DBAtomicIncrServiceImpl implements AtomicIncrService {
    Logger logger = LoggerFactory.getLogger(DBAtomicIncrServiceImpl.class);
    private static final String TABLE_NAME = "t_bos_atomicincr_generator";
    private static final String FUNCTION_NAME = "bos_atomicincr_incr";

    @Override
    public boolean exist(String key) {
        // Existence depends only on whether a row matches; the id read back is not otherwise used.
        String selectSql = String.format("select fid from %s where fkey = ?", TABLE_NAME);
        Long fid = DB.query(DBRoute.basedata, selectSql, new Object[]{key}, rs -> {
            if (rs.next()) {
                return rs.getLong(1);
            }
            return null;
        });
        return fid != null;
    }

    @Override
    public void insert(String key, Long initValue) {
        // Both timestamps come from the database's now(), the row id is newly generated, and
        // creator and modifier are both the current user.
        String insertSql = String.format("insert into %s (fid, fkey, fvalue, fcreatorid, fmodifierid, fcreatetime, fmodifytime) values (?, ?, ?, ?, ?, now(), now())", TABLE_NAME);
        long currUserId = RequestContext.get().getCurrUserId();
        Object[] params = new Object[]{ID.genLongId(), key, initValue, currUserId, currUserId};
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                DB.execute(DBRoute.base, insertSql, params);
            } catch (Exception e) {
                String msg = String.format("DBAtomicIncrServiceImpl insert %s failed", key);
                // Rollback is marked before throwing so the handle closes with a rollback.
                txHandle.markRollback();
                throw logAndBuildKDException(msg, BosErrorCode.atomicIncr_insertError, e);
            }
        }
    }

    @Override
    public void set(String key, Long value) {
        // Only fvalue changes; unlike the SQL increment path, fmodifierid and fmodifytime are left
        // as they were.
        String updateSQL = String.format("update %s set fvalue = ? where fkey = ?", TABLE_NAME);
        Object[] params = new Object[]{value, key};
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                DB.execute(DBRoute.base, updateSQL, params);
            } catch (Exception e) {
                String msg = String.format("DBAtomicIncrServiceImpl set %s failed", key);
                txHandle.markRollback();
                throw logAndBuildKDException(msg, BosErrorCode.atomicIncr_setError, e);
            }
        }

    }

    @Override
    public void del(String key) {
        String delSql = String.format("delete from %s where fkey = ?", TABLE_NAME);
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                logger.info("DBAtomicIncrServiceImpl remove atomicincr key: " + key);
                DB.execute(DBRoute.basedata, delSql, new Object[]{key});
            } catch (Exception e) {
                String msg = String.format("DBAtomicIncrServiceImpl clear %s failed", key);
                txHandle.markRollback();
                throw logAndBuildKDException(msg, BosErrorCode.atomicIncr_delError, e);
            }
        }
    }

    @Override
    public Long get(String key) {
        String selectSql = String.format("select fvalue from %s where fkey = ?", TABLE_NAME);
        // Returns null when no row exists, which is how callers tell a missing key from a stored
        // value.
        return DB.query(DBRoute.basedata, selectSql, new Object[]{key}, rs -> {
            if (rs.next()) {
                return rs.getLong(1);
            }
            return null;
        });
    }

    @Override
    public Map<String, Long> batchGet(Set<String> keys) {
        // Keys without a row are simply absent from this map.
        Map<String, Long> resMap = new HashMap<>();
        if (keys == null || keys.isEmpty()) {
            return resMap;
        }
        StringBuilder selectSql = new StringBuilder(String.format("select fkey, fvalue from %s" + " where fkey in (", TABLE_NAME));
        List<String> params = new ArrayList<>(keys.size());
        int index = 0;
        // Builds one placeholder per key, comma separated, so three keys give "in (?,?,?)"; the
        // counter keeps a comma from following the last placeholder.
        for (String key : keys) {
            selectSql.append("?");
            params.add(key);
            index++;
            if (index < keys.size()) {
                selectSql.append(",");
            }

        }
        selectSql.append(")");
        // The callback fills resMap directly, and the null it returns is ignored.
        DB.query(DBRoute.basedata, selectSql.toString(), params.toArray(),resultSet -> {
            while (resultSet.next()) {
                String fkey = resultSet.getString("fkey");
                resMap.put(fkey, resultSet.getLong("fvalue"));
            }

            return null;

        });
        return resMap;

    }

    @Override
    public Long incr(String key, Long step) {
        return executeIncrFunction(key, step);
    }

    /**
     * 根据开关配置先尝试执行数据库函数，函数不存在或执行失败时，使用sql进行cas乐观更新
     */
    private Long executeIncrFunction(String key, Long step) {
        // With the switch off, the function is never attempted. With it on, a null from
        // incrByFunction covers both a missing function and a failed call, and both fall back to
        // incrBySQL.
        String tenantId = RequestContext.get().getTenantId();
        if (AtomicIncrConfig.ATOMIC_INCR_EXECBY_FUNCTION.getBoolean(tenantId)) {
            Long res = incrByFunction(key, step);
            if (res == null) {
                res = incrBySQL(key, step);
            }
            return res;
        } else {
            return incrBySQL(key, step);
        }
    }

    private Long incrByFunction(String key, Long step) {
        // Checks for the function before calling it; a failing lookup is logged and treated as the
        // function being absent.
        String existFuncSql = String.format("/*ignore*/ select 1 FROM FUNCTION WHERE FUNCTION_NAME = '%s'", FUNCTION_NAME);
        Long existRes = null;
        try {
            existRes = DB.query(DBRoute.basedata, existFuncSql, null,rs -> {
                if (rs.next()) {
                    return rs.getLong(1);
                }
                return null;
            });
        } catch (Exception e) {
            logger.error("DBAtomicIncrServiceImpl existFunction execute failed key: " + key + ", msg: " + e.getMessage());
        }
        boolean existFunc = existRes != null;
        if (existFunc) {
            // Arguments are the key, the step and the current user id, in that order.
            String sql = String.format("/*ignore*/ select %s(?, ?, ?)", FUNCTION_NAME);
            Object[] params = new Object[]{key, step, RequestContext.get().getCurrUserId()};
            // The call runs in a new transaction with an inner not-supported scope; an exception
            // from either is logged and yields null, which the caller takes as the cue for the SQL
            // fallback.
            try (TXHandle h = TX.requiresNew()) {
                try (TXHandle handle = TX.notSupported("bos_atomicincr_db")) {
                    return DB.query(DBRoute.basedata, sql, params,rs -> {
                        if (rs.next()) {
                            return rs.getLong(1);
                        }
                        return null;
                    });
                }
            } catch (Exception e) {
                logger.error("DBAtomicIncrServiceImpl incr function exec failed when use Func to do incrAndGet, key: " + key);
            }
        }
        return null;
    }

    /**
     * cas循环获取最新的value值乐观更新
     */
    private Long incrBySQL(String key, Long step) {
        // The condition on the old fvalue makes the update a compare-and-set: the row changes only
        // if no other writer changed fvalue since it was read.
        String updateSql = String.format("update %s set fvalue = ?, fmodifierid = ?, fmodifytime = now() " +
                "where fkey = ? and fvalue = ? ", TABLE_NAME);
        // 直接查询该key对应的最新値，直接更新到这个最新値上
        String querySql = String.format("select fvalue from %s where fkey = ?", TABLE_NAME);
        // Counts attempts for the debug log only.
        long loopTime = 0L;
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                do {
                    // Each attempt rereads the latest value, so a lost race retries against fresh
                    // data.
                    Long current = DB.query(DBRoute.basedata, querySql, new Object[]{key},
                            rs -> {
                                if (rs.next()) {
                                    return rs.getLong(1);
                                }
                                return null;
                            });
                    // With no row for the key, this returns null without updating, and
                    // AtomicIncrement turns that into an exception.
                    if (current == null) {
                        return null;
                    }
                    // Example: current 5 and step 2 issue "set fvalue = 7 where fvalue = 5"; if
                    // another writer had made it 6 meanwhile, the update is not taken as a success
                    // and the next attempt reads 6 and tries 8.
                    long next = current + step;
                    Object[] params = new Object[]{next, RequestContext.get().getCurrUserId(), key, current};
                    boolean casSuccess = DB.execute(DBRoute.basedata, updateSql, params);
                    loopTime ++;
                    if (casSuccess) {
                        logger.debug(String.format("key: %s, looptime: %s", key, loopTime));
                        return next;
                    }
                } while (true);
            } catch (Exception e) {
                // Any failure inside the loop marks the transaction for rollback and is rethrown
                // under the increment error code.
                txHandle.markRollback();
                String msg = String.format("DBAtomicIncrServiceImpl executeIncrFunction tx %s failed", key);
                throw logAndBuildKDException(msg, BosErrorCode.atomicIncr_incrBySqlError, e);
            }
        }

    }

    /**
     * Logs the message, then returns an existing KDException unchanged with its own code, or wraps
     * any other exception with errorCode and the message.
     */
    private KDException logAndBuildKDException(String errorMsg, ErrorCode errorCode, Exception e) {
        logger.error(errorMsg);
        if (e instanceof KDException) {
            return (KDException) e;
        } else {
            return new KDException(e, errorCode, new Object[]{errorMsg});
        }
    }
}
