/*
 * Static data-access helpers for the queue table of a given store config, and each call resolves
 * the table name and DB route from that config. initTable creates the table, its primary key and
 * two indexes when they are absent; the other methods assume the table already exists. Real name
 * acts as the key: a unique index guards it, and query and update match on it, while delete
 * matches on the short name.
 */
package kd.bos.pigeon.core.store.db.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.entity.QueueEntity;

public class QueueEntityHelper {

    public static void initTable(IStoreDbConfig storeDbConfig) {
        String routeKey = storeDbConfig.getRouteKey();
        String tableName = storeDbConfig.getQueueTable();
        // This check guards only table creation; the index statements below run on every call and
        // rely on their own IF NOT EXISTS guards, so repeated calls recreate nothing.
        boolean exists = DB.exitsTable(DBRoute.of(routeKey), tableName);
        if (!exists) {
            //pk constraint name
            String pkName = "PK_" + tableName;
            //create table
            String sql = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '" + tableName + "') \n"
                    + "CREATE TABLE " + tableName + " (\n"
                    + "FID         BIGINT NOT NULL,\n"
                    + "FVHOST      VARCHAR(50) NOT NULL DEFAULT ' ',\n"
                    + "FNAME        VARCHAR(255) NOT NULL DEFAULT ' ',\n"
                    + "FREALNAME        VARCHAR(255) NOT NULL DEFAULT ' ',\n"
                    + "FREGION        VARCHAR(50) NOT NULL DEFAULT ' ',\n"
                    + "FAPPID        VARCHAR(50) NOT NULL DEFAULT ' ',\n"
                    + "FSEQUENTIAL CHAR(1) NOT NULL DEFAULT ' ',\n"
                    + "FCREATETIME DATETIME NOT NULL,\n"
                    + "FUPDATETIME DATETIME,\n"
                    + "FCONSUMERCLASS   VARCHAR(255) NOT NULL DEFAULT ' ',\n"
                    + "FCONSUMERCONCURRENCY INT NOT NULL DEFAULT 0\n"
                    + ");";
            // The table is created without a key; the stored procedure call next adds the primary
            // key on FID, named PK_ plus the table name.
            DB.execute(DBRoute.of(routeKey), sql);
            //alter table,add pk constraint
            sql = "EXEC P_ALTERPK '" + pkName + "', '" + tableName + "', 'FID', '1'";
            DB.execute(DBRoute.of(routeKey), sql);
        }

        // Create unique index
        String[] fieldNameArray = {"FREALNAME"};
        // For the pigeon config this yields the unique index IDX_T_CBS_MQ_QUEUE_PIGEON_FREALNAME,
        // so the database rejects a second queue with the same real name.
        for (String tempFieldName : fieldNameArray) {
            String indexName = "IDX_" + tableName + "_" + tempFieldName;
            String createIndexSql = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '" + indexName + "') "
                    + "CREATE UNIQUE INDEX " + indexName + " ON " + tableName + " ( " + tempFieldName + " );";
            DB.execute(DBRoute.of(routeKey), createIndexSql);
        }
        // Create index
        fieldNameArray = new String[]{"FVHOST"};
        // FVHOST gets a plain, non-unique index, so many queues may share one virtual host.
        for (String tempFieldName : fieldNameArray) {
            String indexName = "IDX_" + tableName + "_" + tempFieldName;
            String createIndexSql = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '" + indexName + "') "
                    + "CREATE INDEX " + indexName + " ON " + tableName + " ( " + tempFieldName + " );";
            DB.execute(DBRoute.of(routeKey), createIndexSql);
        }
    }

    public static boolean insert(IStoreDbConfig storeDbConfig, QueueEntity queueEntity) {
        String queueTable = storeDbConfig.getQueueTable();
        String sql = "insert into " + queueTable
                + " (fid,fvhost,fname,frealname,fregion,fappid,fsequential,fcreatetime,fupdatetime,fconsumerclass,fconsumerconcurrency)"
                + " values(?,?,?,?,?,?,?,?,?,?,?);";
        // Parameter order must match the column list exactly, with eleven values for eleven
        // placeholders.
        List<Object> params = new ArrayList<>();
        Collections.addAll(params, queueEntity.getId(), queueEntity.getVhost(), queueEntity.getName(),
                queueEntity.getRealName(), queueEntity.getRegion(), queueEntity.getAppId(),
                queueEntity.isSequential(), queueEntity.getCreateTime(),
                queueEntity.getUpdateTime(), queueEntity.getConsumerClass(), queueEntity.getConsumerConcurrency());
        return DB.execute(DBRoute.of(storeDbConfig.getRouteKey()), sql, params.toArray());
    }

    public static QueueEntity query(IStoreDbConfig storeDbConfig, String queueRealName) {
        String queueTable = storeDbConfig.getQueueTable();
        String sql = "select fid,fvhost,fname,frealname,fregion,fappid,fsequential,fcreatetime,fupdatetime,fconsumerclass,fconsumerconcurrency"
                + " from " + queueTable
                + " where frealname = ?";
        // Reads only the first row, which is enough because real names are unique under the index;
        // returns null when no row matches.
        return DB.query(DBRoute.of(storeDbConfig.getRouteKey()), sql, new Object[]{queueRealName}, resultSet -> {
            if (resultSet.next()) {
                QueueEntity tempResultEntity = new QueueEntity();
                tempResultEntity.setId(resultSet.getLong("fid"));
                tempResultEntity.setVhost(resultSet.getString("fvhost"));
                tempResultEntity.setName(resultSet.getString("fname"));
                tempResultEntity.setRealName(resultSet.getString("frealname"));
                tempResultEntity.setRegion(resultSet.getString("fregion"));
                tempResultEntity.setAppId(resultSet.getString("fappid"));
                tempResultEntity.setSequential(resultSet.getBoolean("fsequential"));
                tempResultEntity.setCreateTime(resultSet.getTimestamp("fcreatetime"));
                tempResultEntity.setUpdateTime(resultSet.getTimestamp("fupdatetime"));
                tempResultEntity.setConsumerClass(resultSet.getString("fconsumerclass"));
                tempResultEntity.setConsumerConcurrency(resultSet.getInt("fconsumerconcurrency"));
                return tempResultEntity;
            }
            return null;
        });
    }


    /**
     * Matches on real name and rewrites every column except id, real name and create time;
     * fupdatetime is set to the current time here, ignoring the entity's own value. Returns true
     * only when at least one row changed, so a missing queue gives false and is not inserted.
     */
    public static boolean update(IStoreDbConfig storeDbConfig, QueueEntity queueEntity) {
        String queueTable = storeDbConfig.getQueueTable();
        String sql = "update " + queueTable + " set fvhost=?,fname=?,fregion=?,fappid=?,fsequential=?,fconsumerClass=?,fconsumerConcurrency=?,fupdatetime=? where frealname=?";
        List<Object> params = new ArrayList<>();
        Collections.addAll(params, queueEntity.getVhost(), queueEntity.getName(),
                queueEntity.getRegion(), queueEntity.getAppId(), queueEntity.isSequential(), queueEntity.getConsumerClass(),
                queueEntity.getConsumerConcurrency(),
                new Date(), queueEntity.getRealName());
        boolean flag = false;
        int updateSize = DB.update(DBRoute.of(storeDbConfig.getRouteKey()), sql, params.toArray());
        if (updateSize > 0) {
            flag = true;
        }
        return flag;
    }

    /**
     * Unlike query and update this matches fname, the short name, which has no unique index, so
     * one call may remove several queues; returns true if any row was deleted.
     */
    public static boolean delete(IStoreDbConfig storeDbConfig, String queueName) {
        String queueTable = storeDbConfig.getQueueTable();
        String sql = "delete from " + queueTable + " where fname = ?";
        boolean flag = false;
        int deleteSize = DB.update(DBRoute.of(storeDbConfig.getRouteKey()), sql, new Object[]{queueName});
        if (deleteSize > 0) {
            flag = true;
        }
        return flag;
    }
}
