/*
 * Stores and reads queued messages in one relational table whose name and database route come from
 * the IStoreDbConfig passed to every method. initTable creates that table and its indexes when
 * they are missing, and needs to have run before the other methods touch the table. After that,
 * insert and batchInsert write rows, the query methods map rows back to QueueMessageEntity
 * objects, the update and delete methods change or remove rows by id, vhost, instance or status,
 * and count/countStatus aggregate row counts. All methods are static and keep no state between
 * calls. Each builds its SQL by concatenation and binds values through a positional list whose
 * order must match the placeholders.
 */
package kd.bos.pigeon.core.store.db.helper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.entity.QueueMessageEntity;
import kd.bos.pigeon.core.store.db.statistics.QueueMessageStatistics;
import kd.bos.util.StringUtils;

public class QueueMessageEntityHelper {

    private static final Log LOGGER = LogFactory.getLog(QueueMessageEntityHelper.class);

    /**
     * Creates the message table on the route when DB.exitsTable reports it missing, then makes
     * sure four single-column indexes and one composite index exist. The index statements run on
     * every call, but each is guarded by an IF NOT EXISTS lookup in KSQL_INDEXES, so repeated
     * calls leave existing indexes untouched.
     */
    public static void initTable(final IStoreDbConfig storeDbConfig) {
        final String routeKey = storeDbConfig.getRouteKey();
        final String tableName = storeDbConfig.getQueueMessageTable();
        final boolean exists = DB.exitsTable(DBRoute.of(routeKey), tableName);
        if (!exists) {
            // The constraint name is derived from the table name, so for a table T_MSG it becomes
            // PK_T_MSG.
            final String pkConstraintName = "PK_" + tableName;
            // The IF NOT EXISTS lookup in KSQL_USERTABLES makes the statement do nothing if the
            // table is already listed there. Text columns declared NOT NULL DEFAULT ' ' get a
            // single space when no value is given. FMSGDATA and FUPDATETIME are the only nullable
            // columns.
            final String createTableSql = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '"
                    + tableName + "') \n" + "CREATE TABLE " + tableName + " (\n"
                    + "FID         BIGINT NOT NULL,\n"
                    + "FVHOST      VARCHAR(50) NOT NULL DEFAULT ' ',\n"
                    + "FQUEUENAME      VARCHAR(255) NOT NULL DEFAULT ' ',\n"
                    + "FREGION        VARCHAR(50) NOT NULL DEFAULT ' ',\n"
                    + "FAPPID        VARCHAR(50) NOT NULL DEFAULT ' ',\n"
                    + "FINSTANCEID        VARCHAR(120) NOT NULL DEFAULT ' ',\n" + "FMSGDATA        BLOB,\n"
                    + "FSTATUS     VARCHAR(50) NOT NULL DEFAULT ' ',\n"
                    + "FRECONSUMETIME    INT NOT NULL DEFAULT 0,\n"
                    + "FCREATETIME DATETIME NOT NULL,\n" + "FUPDATETIME DATETIME,\n"
                    + "FSCHTIME DATETIME NOT NULL\n" + ");";
            DB.execute(DBRoute.of(routeKey), createTableSql);
            // The primary key on FID is added by a separate stored-procedure call once the table
            // exists, so it only runs in the branch that just created the table.
            final String createPkIdSql =
                    "EXEC P_ALTERPK '" + pkConstraintName + "', '" + tableName + "', 'FID', '1'";
            DB.execute(DBRoute.of(routeKey), createPkIdSql);
        }
        final String[] generalFieldNameArray = {"FVHOST", "FSTATUS", "FQUEUENAME", "FSCHTIME"};
        for (final String tempFieldName : generalFieldNameArray) {
            // Index names follow IDX_<table>_<column>; for table T_MSG and column FSTATUS this
            // gives IDX_T_MSG_FSTATUS.
            final String indexName = "IDX_" + tableName + "_" + tempFieldName;
            final String createIndexSql = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '"
                    + indexName + "') " + "CREATE INDEX " + indexName + " ON " + tableName + " ( " + tempFieldName
                    + " );";
            DB.execute(DBRoute.of(routeKey), createIndexSql);
        }
        // The composite index covers the vhost, status and queue-name columns that the list
        // queries combine in their WHERE clauses.
        final String indexName = "IDX_" + tableName + "_FVHOST_FSTATUS_FQUEUENAME";
        final String createIndexSql = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '" + indexName
                + "') " + "CREATE INDEX " + indexName + " ON " + tableName + " ( " + "FVHOST, FSTATUS, FQUEUENAME" + " );";
        DB.execute(DBRoute.of(routeKey), createIndexSql);
    }

    /**
     * Writes one row with all twelve columns, so the value order in insertList must match the
     * column list in insertSql. Returns whatever DB.execute reports for the statement.
     */
    public static boolean insert(final IStoreDbConfig storeDbConfig, final QueueMessageEntity entity) {
        final String msgTable = storeDbConfig.getQueueMessageTable();
        final String insertSql = "insert into " + msgTable
                + " (fid,fvhost,fqueuename,fregion,fappid,finstanceid,fmsgdata,fstatus,freconsumetime,fcreatetime,fupdatetime,fschtime)"
                + " values(?,?,?,?,?,?,?,?,?,?,?,?);";
        final List<Object> insertList = new ArrayList<Object>();
        Collections.addAll(insertList, entity.getId(), entity.getVhost(), entity.getQueueName(), entity.getRegion(),
                entity.getAppId(), entity.getInstanceId(), entity.getMsgData(), entity.getStatus(),
                entity.getReConsumeTime(), entity.getCreateTime(), entity.getUpdateTime(), entity.getSchTime());
        return DB.execute(DBRoute.of(storeDbConfig.getRouteKey()), insertSql, insertList.toArray());
    }

    /**
     * Binds the same twelve-column insert once per entity and sends all parameter arrays in a
     * single executeBatch call. Returns true once executeBatch returns without throwing; per-row
     * results are not examined.
     */
    public static boolean batchInsert(final IStoreDbConfig storeDbConfig, final List<QueueMessageEntity> entityList) {
        final String msgTable = storeDbConfig.getQueueMessageTable();
        final String insertSql = "insert into " + msgTable
                + " (fid,fvhost,fqueuename,fregion,fappid,finstanceid,fmsgdata,fstatus,freconsumetime,fcreatetime,fupdatetime,fschtime)"
                + " values(?,?,?,?,?,?,?,?,?,?,?,?);";
        // Holds one Object[] per entity, in the same column order as insertSql.
        final List<Object[]> paramList = new ArrayList<>(entityList.size());
        for (final QueueMessageEntity entity : entityList) {
            final List<Object> insertList = new ArrayList<Object>();
            Collections.addAll(insertList, entity.getId(), entity.getVhost(), entity.getQueueName(), entity.getRegion(),
                    entity.getAppId(), entity.getInstanceId(), entity.getMsgData(), entity.getStatus(),
                    entity.getReConsumeTime(), entity.getCreateTime(), entity.getUpdateTime(), entity.getSchTime());
            paramList.add(insertList.toArray());
        }
        // DB.executeBatch runs every parameter array against the one insert statement on the
        // configured route.
        DB.executeBatch(DBRoute.of(storeDbConfig.getRouteKey()), insertSql, paramList);
        return true;
    }

    /**
     * Loads a single message by primary key, payload included. The handler reads only the first
     * row and returns null when no row has that id, so callers must handle a null result.
     */
    public static QueueMessageEntity query(final IStoreDbConfig storeDbConfig, final long id) {
        final String msgTable = storeDbConfig.getQueueMessageTable();
        final String selectSql = "select " + "fid,fvhost,fqueuename,fregion,fappid,finstanceid,fmsgdata,fstatus"
                + ",freconsumetime,fcreatetime,fupdatetime,fschtime" + " from " + msgTable + " where fid = ?";
        return DB.query(DBRoute.of(storeDbConfig.getRouteKey()), selectSql,
                new Object[]{id}, (ResultSet resultSet) -> {
                    if (resultSet.next()) {
                        final QueueMessageEntity tempResultEntity = new QueueMessageEntity();
                        tempResultEntity.setId(resultSet.getLong("fid"));
                        tempResultEntity.setVhost(resultSet.getString("fvhost"));
                        tempResultEntity.setQueueName(resultSet.getString("fqueuename"));
                        tempResultEntity.setRegion(resultSet.getString("fregion"));
                        tempResultEntity.setAppId(resultSet.getString("fappid"));
                        tempResultEntity.setInstanceId(resultSet.getString("finstanceid"));
                        tempResultEntity.setMsgData(resultSet.getBytes("fmsgdata"));
                        tempResultEntity.setStatus(resultSet.getString("fstatus"));
                        tempResultEntity.setReConsumeTime(resultSet.getInt("freconsumetime"));
                        tempResultEntity.setCreateTime(resultSet.getTimestamp("fcreatetime"));
                        tempResultEntity.setUpdateTime(resultSet.getTimestamp("fupdatetime"));
                        tempResultEntity.setSchTime(resultSet.getTimestamp("fschtime"));
                        return tempResultEntity;
                    }
                    return null;
                });
    }

    /**
     * Returns up to count messages of one vhost, payload included, whose status is any value in
     * statusArray, oldest fschtime first. The handler adds rows to resultEntityList and returns
     * null itself; the list is returned after DB.query finishes.
     */
    public static List<QueueMessageEntity> queryListForMsgdata(final String vhost, final IStoreDbConfig storeDbConfig,
                                                               final int count, final String[] statusArray, final String queueName) {
        final List<QueueMessageEntity> resultEntityList = new ArrayList<>(count);
        final String msgTable = storeDbConfig.getQueueMessageTable();
        // count is concatenated into the TOP clause rather than bound as a parameter.
        String selectSql = "select top " + count
                + " fid,fvhost,fqueuename,fregion,fappid,finstanceid,fmsgdata,fstatus,freconsumetime,fcreatetime,fupdatetime,fschtime from "
                + msgTable + " where fvhost=? and fstatus in ";
        final List<Object> selectList = new ArrayList<>();
        selectList.add(vhost);
        final StringBuilder statusSb = new StringBuilder();
        // Adds one placeholder per status. For {"S1","S2"} the builder holds "?,?,"; after the
        // trailing comma is removed the clause becomes "fstatus in (?,?)". statusArray needs at
        // least one element, because with none the builder stays empty and deleteCharAt(-1) throws
        // StringIndexOutOfBoundsException.
        for (int i = 0; i < statusArray.length; ++i) {
            statusSb.append("?").append(",");
        }
        statusSb.deleteCharAt(statusSb.length() - 1);
        selectSql = selectSql + "(" + statusSb + ")";
        // The statuses are added right after vhost so their positions line up with the
        // placeholders just written.
        Collections.addAll(selectList, statusArray);
        // A null or empty queueName leaves the query spanning every queue of the vhost.
        if (queueName != null && !queueName.equals("")) {
            selectSql = selectSql + " and fqueuename = ?";
            Collections.addAll(selectList, queueName);
        }
        selectSql = selectSql + " order by fschtime asc;";
        DB.query(DBRoute.of(storeDbConfig.getRouteKey()), selectSql, selectList.toArray(), (ResultSet resultSet) -> {
            while (resultSet.next()) {
                final QueueMessageEntity tempEntity = new QueueMessageEntity();
                tempEntity.setId(resultSet.getLong("fid"));
                tempEntity.setVhost(resultSet.getString("fvhost"));
                tempEntity.setQueueName(resultSet.getString("fqueuename"));
                tempEntity.setRegion(resultSet.getString("fregion"));
                tempEntity.setAppId(resultSet.getString("fappid"));
                tempEntity.setInstanceId(resultSet.getString("finstanceid"));
                tempEntity.setMsgData(resultSet.getBytes("fmsgdata"));
                tempEntity.setStatus(resultSet.getString("fstatus"));
                tempEntity.setReConsumeTime(resultSet.getInt("freconsumetime"));
                tempEntity.setCreateTime(resultSet.getTimestamp("fcreatetime"));
                tempEntity.setUpdateTime(resultSet.getTimestamp("fupdatetime"));
                tempEntity.setSchTime(resultSet.getTimestamp("fschtime"));
                resultEntityList.add(tempEntity);
            }
            return null;
        });
        return resultEntityList;
    }

    /**
     * Lightweight list of up to count messages of one vhost with the given statuses. Only fid and
     * fschtime are read into each entity; no other field is set here. Unlike the other list
     * queries it orders by fupdatetime ascending, so the least recently updated rows come first.
     */
    public static List<QueueMessageEntity> queryList(final String vhost, final IStoreDbConfig storeDbConfig,
                                                     final int count, final String[] statusArray) {
        final List<QueueMessageEntity> resultEntityList = new ArrayList<>(count);
        final String msgTable = storeDbConfig.getQueueMessageTable();
        String selectSql = "select top " + count + " fid,fschtime from " + msgTable + " where fvhost = ? "
                + "and fstatus in ";
        final List<Object> selectList = new ArrayList<>();
        selectList.add(vhost);
        final StringBuilder statusSb = new StringBuilder();
        // Same placeholder rule as queryListForMsgdata: statusArray must hold at least one
        // element.
        for (int i = 0; i < statusArray.length; ++i) {
            statusSb.append("?").append(",");
        }
        statusSb.deleteCharAt(statusSb.length() - 1);
        selectSql = selectSql + "(" + statusSb + ")";
        Collections.addAll(selectList, statusArray);
        selectSql = selectSql + " order by fupdatetime asc;";
        DB.query(DBRoute.of(storeDbConfig.getRouteKey()), selectSql, selectList.toArray(), (ResultSet resultSet) -> {
            while (resultSet.next()) {
                final QueueMessageEntity tempEntity = new QueueMessageEntity();
                tempEntity.setId(resultSet.getLong("fid"));
                tempEntity.setSchTime(resultSet.getTimestamp("fschtime"));
                resultEntityList.add(tempEntity);
            }
            return null;
        });
        return resultEntityList;
    }

    /**
     * Lists up to count messages of one vhost and statuses without the fmsgdata payload, oldest
     * fschtime first. Queue filtering takes one of two forms. A non-empty queueName restricts the
     * result to that queue. Otherwise a non-empty ignoreQueueNames excludes those queues. When
     * both are given, only queueName applies.
     */
    public static List<QueueMessageEntity> queryList(final String vhost, final IStoreDbConfig storeDbConfig,
                                                     final int count, final String[] statusArray, final String queueName,
                                                     final List<String> ignoreQueueNames) {
        final List<QueueMessageEntity> resultEntityList = new ArrayList<>();
        final String msgTable = storeDbConfig.getQueueMessageTable();
        String selectSql =
                "select top " + count + " " + "fid,fvhost,fqueuename,fregion,fappid,finstanceid,fstatus"
                        + ",freconsumetime,fcreatetime,fupdatetime,fschtime" + " from " + msgTable
                        + " where fvhost = ? and fstatus in ";
        final List<Object> selectList = new ArrayList<>();
        selectList.add(vhost);
        final StringBuilder statusSb = new StringBuilder();
        for (int i = 0; i < statusArray.length; ++i) {
            statusSb.append("?").append(",");
        }
        statusSb.deleteCharAt(statusSb.length() - 1);
        selectSql = selectSql + "(" + statusSb + ")";
        Collections.addAll(selectList, statusArray);
        if (queueName != null && !queueName.equals("")) {
            selectSql = selectSql + " and fqueuename = ?";
            Collections.addAll(selectList, queueName);
        } else if (ignoreQueueNames != null && !ignoreQueueNames.isEmpty()) {
            final StringBuilder ignoreSelectSb = new StringBuilder();
            for (final String s : ignoreQueueNames) {
                ignoreSelectSb.append("?").append(",");
                selectList.add(s);
            }
            ignoreSelectSb.deleteCharAt(ignoreSelectSb.length() - 1);
            selectSql = selectSql + " and fqueuename not in (" + ignoreSelectSb + ")";
        }
        selectSql = selectSql + " order by fschtime asc;";
        DB.query(DBRoute.of(storeDbConfig.getRouteKey()), selectSql, selectList.toArray(), (ResultSet resultSet) -> {
            while (resultSet.next()) {
                final QueueMessageEntity tempEntity = new QueueMessageEntity();
                tempEntity.setId(resultSet.getLong("fid"));
                tempEntity.setVhost(resultSet.getString("fvhost"));
                tempEntity.setQueueName(resultSet.getString("fqueuename"));
                tempEntity.setRegion(resultSet.getString("fregion"));
                tempEntity.setAppId(resultSet.getString("fappid"));
                tempEntity.setInstanceId(resultSet.getString("finstanceid"));
                tempEntity.setStatus(resultSet.getString("fstatus"));
                tempEntity.setReConsumeTime(resultSet.getInt("freconsumetime"));
                tempEntity.setCreateTime(resultSet.getTimestamp("fcreatetime"));
                tempEntity.setUpdateTime(resultSet.getTimestamp("fupdatetime"));
                tempEntity.setSchTime(resultSet.getTimestamp("fschtime"));
                resultEntityList.add(tempEntity);
            }
            return null;
        });
        return resultEntityList;
    }

    /**
     * Sets a new status and the current time on every row whose id is in idList. When instanceId
     * is non-empty it also sets finstanceid, and a non-empty whereStatus further limits the change
     * to rows whose current status is listed. Returns the affected row count, or 0 without
     * touching the database for a null or empty idList.
     */
    public static int updateList(final IStoreDbConfig storeDbConfig, final List<Long> idList, final String status,
                                 final String[] whereStatus, final String instanceId) {
        if (idList == null || idList.size() == 0) {
            return 0;
        }
        final String msgTable = storeDbConfig.getQueueMessageTable();
        // finstanceid is written only for a non-empty instanceId, and its value is added to the
        // list first to match the position of its placeholder.
        String updateSql = "update " + msgTable + " set "
                + (StringUtils.isNotEmpty(instanceId) ? "finstanceid=?," : "") + "fstatus=?,fupdatetime=? "
                + "where fid in ";
        final List<Object> updateList = new ArrayList<>();
        if (StringUtils.isNotEmpty(instanceId)) {
            Collections.addAll(updateList, instanceId);
        }
        // fupdatetime gets the application server's clock at call time, not the database's.
        Collections.addAll(updateList, status, new Date());
        final StringBuilder idSb = new StringBuilder();
        // Example: instanceId "i1", status "S", ids [7,8] and whereStatus {"W"} give "set
        // finstanceid=?,fstatus=?,fupdatetime=? where fid in (?,?) and fstatus in (?)" with
        // parameters [i1, S, now, 7, 8, W].
        for (int i = 0; i < idList.size(); ++i) {
            idSb.append("?").append(",");
        }
        idSb.deleteCharAt(idSb.length() - 1);
        updateSql = updateSql + "(" + idSb + ")";
        updateList.addAll(idList);
        // A null or empty whereStatus updates the listed rows whatever their current status.
        if (whereStatus != null && whereStatus.length > 0) {
            final StringBuilder statusSb = new StringBuilder();
            for (int j = 0; j < whereStatus.length; ++j) {
                statusSb.append("?").append(",");
                updateList.add(whereStatus[j]);
            }
            statusSb.deleteCharAt(statusSb.length() - 1);
            updateSql = updateSql + " and fstatus in (" + statusSb + ")";
        }
        return DB.update(DBRoute.of(storeDbConfig.getRouteKey()), updateSql, updateList.toArray());
    }

    /**
     * Sets a new status and update time on all rows of the vhost whose finstanceid equals
     * instanceId, optionally only those whose current status is in whereStatus. Returns the number
     * of rows changed.
     */
    public static int updateList(final String vhost, final IStoreDbConfig storeDbConfig, final String status,
                                 final String[] whereStatus, final String instanceId) {
        final String msgTable = storeDbConfig.getQueueMessageTable();
        String updateSql = "update " + msgTable + " set fstatus=?,fupdatetime=? "
                + "where fvhost=? and finstanceid=?";
        final List<Object> updateList = new ArrayList<>();
        Collections.addAll(updateList, status, new Date(), vhost, instanceId);
        if (whereStatus != null && whereStatus.length > 0) {
            final StringBuilder statusSb = new StringBuilder();
            for (int i = 0; i < whereStatus.length; ++i) {
                statusSb.append("?").append(",");
                updateList.add(whereStatus[i]);
            }
            statusSb.deleteCharAt(statusSb.length() - 1);
            updateSql = updateSql + " and fstatus in (" + statusSb + ")";
        }
        return DB.update(DBRoute.of(storeDbConfig.getRouteKey()), updateSql, updateList.toArray());
    }

    /**
     * Status-only update of one row with no status precondition; the -1 makes the full overload
     * leave the retry count and schedule time alone.
     */
    public static boolean update(final IStoreDbConfig storeDbConfig, final long id, final String status) {
        return update(storeDbConfig, id, status, -1, null);
    }

    /**
     * Updates one row's status and, when reconsumeTime is above 0, also its retry count and
     * schedule time, with no precondition on the current status.
     */
    public static boolean update(final IStoreDbConfig storeDbConfig, final long id, final String status,
                                 final Integer reconsumeTime, final Date schDate) {
        return update(storeDbConfig, id, status, reconsumeTime, schDate, null);
    }

    /**
     * Changes one row's status only if its current status is in whereStatus; the -1 keeps the
     * retry count and schedule time unchanged.
     */
    public static boolean update(final IStoreDbConfig storeDbConfig, final long id, final String status,
                                 final String[] whereStatus) {
        return update(storeDbConfig, id, status, -1, null, whereStatus);
    }

    /**
     * Single-row update that the other overloads delegate to. Status and update time are always
     * set. freconsumetime and fschtime are set only when reconsumeTime is above 0, so 0 or a
     * negative value leaves them as they are. reconsumeTime is unboxed for that comparison and
     * must not be null. Returns true when at least one row changed, so an unknown id or a
     * whereStatus mismatch gives false.
     */
    public static boolean update(final IStoreDbConfig storeDbConfig, final long id, final String status,
                                 final Integer reconsumeTime, final Date schDate, final String[] whereStatus) {
        final String msgTable = storeDbConfig.getQueueMessageTable();
        String updateSql = "update " + msgTable + " set fstatus=?,fupdatetime=?";
        final List<Object> updateList = new ArrayList<Object>();
        Collections.addAll(updateList, status, new Date());
        // Bind order must follow the SQL: status, update time, then retry count and schedule date
        // when present, then the id, then any whereStatus values. For example, reconsumeTime 3
        // with whereStatus {"W"} binds [status, now, 3, schDate, id, "W"].
        if (reconsumeTime > 0) {
            updateSql += ",freconsumetime=?,fschtime=?";
            Collections.addAll(updateList, reconsumeTime, schDate);
        }
        updateSql += " where fid = ?";
        Collections.addAll(updateList, id);
        // With whereStatus, a row whose status no longer matches is left unchanged and the method
        // returns false.
        if (whereStatus != null && whereStatus.length > 0) {
            final StringBuilder statusSb = new StringBuilder();
            for (int i = 0; i < whereStatus.length; ++i) {
                statusSb.append("?").append(",");
                updateList.add(whereStatus[i]);
            }
            statusSb.deleteCharAt(statusSb.length() - 1);
            updateSql = updateSql + " and fstatus in (" + statusSb + ")";
        }
        boolean flag = false;
        final int updateSize =
                DB.update(DBRoute.of(storeDbConfig.getRouteKey()), updateSql, updateList.toArray());
        if (updateSize > 0) {
            flag = true;
        }
        return flag;
    }

    /**
     * Deletes the given ids within one vhost and reports whether any row was removed. It returns
     * false both for a null or empty idList and when no row matched. Rows with those ids under
     * another vhost are kept.
     */
    public static boolean deleteList(final String vhost, final IStoreDbConfig storeDbConfig, final List<Long> idList) {
        if (idList == null || idList.size() == 0) {
            return false;
        }
        final String msgTable = storeDbConfig.getQueueMessageTable();
        String deleteSql = "delete from " + msgTable + " where fvhost = ? and fid in ";
        final List<Object> deleteList = new ArrayList<>();
        deleteList.add(vhost);
        final StringBuilder idSb = new StringBuilder();
        for (int i = 0; i < idList.size(); ++i) {
            idSb.append("?").append(",");
        }
        idSb.deleteCharAt(idSb.length() - 1);
        deleteSql = deleteSql + "(" + idSb + ")";
        deleteList.addAll(idList);
        boolean flag = false;
        // The delete goes through DB.update, whose return value is the number of rows removed.
        final int deleteSize = DB.update(DBRoute.of(storeDbConfig.getRouteKey()), deleteSql, deleteList.toArray());
        if (deleteSize > 0) {
            flag = true;
        }
        return flag;
    }

    /**
     * Bulk delete within one vhost, narrowed by each filter that is supplied. A non-empty
     * queueName limits it to that queue, a non-null beforeDate to rows created strictly before it,
     * and a non-empty whereStatus to rows with a listed status. With no filters, every row of the
     * vhost is deleted. Returns the number of rows removed.
     */
    public static int deleteList(final String vhost, final IStoreDbConfig storeDbConfig, final String queueName,
                                 final Date beforeDate, final String[] whereStatus) {
        final String msgTable = storeDbConfig.getQueueMessageTable();
        String deleteSql = "delete from " + msgTable + " where fvhost = ?";
        final List<Object> deleteList = new ArrayList<>();
        deleteList.add(vhost);
        if (StringUtils.isNotEmpty(queueName)) {
            deleteSql += " and fqueueName = ?";
            deleteList.add(queueName);
        }
        if (beforeDate != null) {
            deleteSql += " and fcreatetime < ?";
            deleteList.add(beforeDate);
        }
        if (whereStatus != null && whereStatus.length > 0) {
            final StringBuilder statusSb = new StringBuilder();
            for (int i = 0; i < whereStatus.length; ++i) {
                statusSb.append("?").append(",");
                deleteList.add(whereStatus[i]);
            }
            statusSb.deleteCharAt(statusSb.length() - 1);
            deleteSql = deleteSql + " and fstatus in (" + statusSb + ")";
        }
        return DB.update(DBRoute.of(storeDbConfig.getRouteKey()), deleteSql, deleteList.toArray());
    }

    /**
     * Like the boolean deleteList, but returns the row count and has no guard for idList. A null
     * idList fails on size(), and an empty one makes deleteCharAt(-1) throw, so callers must pass
     * at least one id.
     */
    public static int deleteIdList(final String vhost, final IStoreDbConfig storeDbConfig, final List<Long> idList) {
        final String msgTable = storeDbConfig.getQueueMessageTable();
        String deleteSql = "delete from " + msgTable + " where fvhost = ? and fid in ";
        final List<Object> deleteList = new ArrayList<>();
        deleteList.add(vhost);
        final StringBuilder idSb = new StringBuilder();
        for (int i = 0; i < idList.size(); ++i) {
            idSb.append("?").append(",");
        }
        idSb.deleteCharAt(idSb.length() - 1);
        deleteSql = deleteSql + "(" + idSb + ")";
        deleteList.addAll(idList);
        return DB.update(DBRoute.of(storeDbConfig.getRouteKey()), deleteSql, deleteList.toArray());
    }

    /**
     * Counts messages of one queue in a vhost, optionally limited to the listed statuses. Both
     * vhost and queue name are fixed, so grouping by fqueuename yields at most one row; its
     * countSize is returned, or 0 when no row matches.
     */
    public static int count(final String vhost, final IStoreDbConfig storeDbConfig, final String queueName,
                            final String[] statusArray) {
        final String msgTable = storeDbConfig.getQueueMessageTable();
        String selectSql = "select count(*) countSize,fqueuename from " + msgTable + " where fvhost=? and fqueuename=?";
        final List<Object> selectList = new ArrayList<>();
        selectList.add(vhost);
        selectList.add(queueName);
        if (statusArray != null && statusArray.length > 0) {
            final StringBuilder statusSb = new StringBuilder();
            for (int i = 0; i < statusArray.length; ++i) {
                statusSb.append("?").append(",");
                selectList.add(statusArray[i]);
            }
            statusSb.deleteCharAt(statusSb.length() - 1);
            selectSql = selectSql + " and fstatus in (" + statusSb + ")";
        }
        selectSql += " group by fqueuename order by countSize desc;";
        final Integer countSize = DB.query(DBRoute.of(storeDbConfig.getRouteKey()), selectSql, selectList.toArray(),
                (ResultSet resultSet) -> {
                    if (resultSet.next()) {
                        return resultSet.getInt("countSize");
                    }
                    return 0;
                });
        // A null result from DB.query is reported as 0.
        return countSize == null ? 0 : countSize;
    }

    /**
     * Returns one QueueMessageStatistics per queue-and-status combination in the vhost, largest
     * count first. A non-empty queueName limits the result to that queue's statuses.
     */
    public static List<QueueMessageStatistics> countStatus(final String vhost, final IStoreDbConfig storeDbConfig,
                                                           final String queueName) {
        final List<QueueMessageStatistics> resultStatisticsList = new ArrayList<>(8);
        final String msgTable = storeDbConfig.getQueueMessageTable();
        String selectSql = "select count(*) countSize,fqueuename,fstatus from " + msgTable + " where fvhost=?";
        final List<Object> selectList = new ArrayList<>();
        selectList.add(vhost);
        if (StringUtils.isNotEmpty(queueName)) {
            selectSql += " and fqueuename=?";
            selectList.add(queueName);
        }
        selectSql += " group by fqueuename,fstatus order by countSize desc;";
        DB.query(DBRoute.of(storeDbConfig.getRouteKey()), selectSql, selectList.toArray(), (ResultSet resultSet) -> {
            while (resultSet.next()) {
                final QueueMessageStatistics tempStatistics = new QueueMessageStatistics();
                tempStatistics.setCountSize(resultSet.getInt("countSize"));
                tempStatistics.setQueueName(resultSet.getString("fqueuename"));
                tempStatistics.setStatus(resultSet.getString("fstatus"));
                resultStatisticsList.add(tempStatistics);
            }
            return null;
        });
        return resultStatisticsList;
    }
}
