package kd.bos.pigeon.core.store.db.helper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.pigeon.core.data.PigeonNoRouteQueueNameWrapper;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.entity.QueueTodoMessageEntity;

public class QueueTodoMessageEntityHelper {

    private static final Log LOGGER = LogFactory.getLog(QueueTodoMessageEntityHelper.class);

    /**
     * Can be called repeatedly: creation is skipped when DB.exitsTable finds the table, the CREATE
     * TABLE is itself guarded by a KSQL_USERTABLES lookup, and each index is created only if its
     * name is absent from KSQL_INDEXES.
     */
    public static void initTable(IStoreDbConfig storeDbConfig) {
        String routeKey = storeDbConfig.getRouteKey();
        String tableName = storeDbConfig.getQueueTodoMessageTable();

        //建表
        boolean exists = DB.exitsTable(DBRoute.of(routeKey), tableName);
        if (!exists) {
            // The constraint name is the table name with a prefix; for example, table T_TODO gives
            // PK_T_TODO.
            String pkConstraintName = "PK_" + tableName;
            String createTableSql = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '" + tableName + "') \n" +
                    "CREATE TABLE " + tableName + " (\n" +
                    "FID         BIGINT NOT NULL,\n" +
                    "FVHOST      VARCHAR(50) NOT NULL DEFAULT ' ',\n" +
                    "FQUEUENAME      VARCHAR(255) NOT NULL DEFAULT ' ',\n" +
                    "FREGION        VARCHAR(50) NOT NULL DEFAULT ' ',\n" +
                    "FAPPID        VARCHAR(50) NOT NULL DEFAULT ' ',\n" +
                    "FINSTANCEID        VARCHAR(120) NOT NULL DEFAULT ' ',\n" +
                    "FMSGDATA        BLOB,\n" +
                    "FSTATUS     VARCHAR(50) NOT NULL DEFAULT ' ',\n" +
                    "FRECONSUMETIME    INT NOT NULL DEFAULT 0,\n" +
                    "FCREATETIME DATETIME NOT NULL,\n" +
                    "FUPDATETIME DATETIME,\n" +
                    "FSCHTIME DATETIME NOT NULL\n" +
                    ");";
            DB.execute(DBRoute.of(routeKey), createTableSql);

            //主键
            String createPkIdSql = "EXEC P_ALTERPK '" + pkConstraintName + "', '" + tableName + "', 'FID', '1'";
            DB.execute(DBRoute.of(routeKey), createPkIdSql);

        }

        //通用字段索引
        String[] generalFieldNameArray = new String[]{"FVHOST", "FSTATUS", "FQUEUENAME", "FSCHTIME"};
        for (String tempFieldName : generalFieldNameArray) {
            String indexName = "IDX_" + tableName + "_" + tempFieldName;
            String createIndexSql = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '"
                    + indexName + "') CREATE INDEX " + indexName
                    + " ON " + tableName + " ( " + tempFieldName + " );";
            DB.execute(DBRoute.of(routeKey), createIndexSql);
        }

    }

    /**
     * Binds the twelve entity values by position, so their order in the list must match the column
     * list in insertSql. Returns what DB.execute reports for the single insert.
     */
    public static boolean insert(IStoreDbConfig storeDbConfig, QueueTodoMessageEntity entity) {

        String msgTable = storeDbConfig.getQueueTodoMessageTable();

        String insertSql = "insert into " + msgTable
                + " (fid,fvhost,fqueuename,fregion,fappid,finstanceid,fmsgdata,fstatus,freconsumetime,fcreatetime,fupdatetime" +
                ",fschtime) values(?,?,?,?,?,?,?,?,?,?,?,?);";

        List<Object> insertList = new ArrayList<>();
        Collections.addAll(insertList, entity.getId(), entity.getVhost(), entity.getQueueName(),
                entity.getRegion(), entity.getAppId(), entity.getInstanceId(), entity.getMsgData(),
                entity.getStatus(), entity.getReConsumeTime(), entity.getCreateTime(), entity.getUpdateTime(),
                entity.getSchTime());

        return DB.execute(DBRoute.of(storeDbConfig.getRouteKey()), insertSql, insertList.toArray());
    }

    /**
     * Sends one parameter array per entity through DB.executeBatch, using the same column order as
     * insert. Returns true whenever executeBatch returns normally.
     */
    public static boolean batchInsert(IStoreDbConfig storeDbConfig, List<QueueTodoMessageEntity> entityList) {

        String msgTable = storeDbConfig.getQueueTodoMessageTable();
        String insertSql = "insert into " + msgTable
                + " (fid,fvhost,fqueuename,fregion,fappid,finstanceid,fmsgdata,fstatus,freconsumetime,fcreatetime,fupdatetime" +
                ",fschtime) values(?,?,?,?,?,?,?,?,?,?,?,?);";

        List<Object[]> paramList = new ArrayList<>(entityList.size());

        for (QueueTodoMessageEntity entity : entityList) {
            List<Object> insertList = new ArrayList<>();
            Collections.addAll(insertList, entity.getId(), entity.getVhost(), entity.getQueueName(),
                    entity.getRegion(), entity.getAppId(), entity.getInstanceId(), entity.getMsgData(),
                    entity.getStatus(), entity.getReConsumeTime(), entity.getCreateTime(), entity.getUpdateTime(),
                    entity.getSchTime());
            paramList.add(insertList.toArray());
        }

        DB.executeBatch(DBRoute.of(storeDbConfig.getRouteKey()), insertSql, paramList);

        return true;
    }

    /**
     * Looks up one row by FID, including the FMSGDATA bytes, and returns null when no row matches.
     * Only the first row of the result set is read.
     */
    public static QueueTodoMessageEntity query(IStoreDbConfig storeDbConfig, long id) {
        String msgTable = storeDbConfig.getQueueTodoMessageTable();
        String selectSql = "select fid,fvhost,fqueuename,fregion,fappid,finstanceid,fmsgdata,fstatus,freconsumetime,fcreatetime,fupdatetime" +
                ",fschtime from " + msgTable + " where fid = ?";

        return DB.query(DBRoute.of(storeDbConfig.getRouteKey()), selectSql, new Object[]{id}, new ResultSetHandler<QueueTodoMessageEntity>() {
            @Override
            public QueueTodoMessageEntity handle(ResultSet rs) throws Exception {
                if (rs.next()) {
                    QueueTodoMessageEntity tempResultEntity = new QueueTodoMessageEntity();
                    tempResultEntity.setId(rs.getLong("fid"));
                    tempResultEntity.setVhost(rs.getString("fvhost"));
                    tempResultEntity.setQueueName(rs.getString("fqueuename"));
                    tempResultEntity.setRegion(rs.getString("fregion"));
                    tempResultEntity.setAppId(rs.getString("fappid"));
                    tempResultEntity.setInstanceId(rs.getString("finstanceid"));
                    tempResultEntity.setMsgData(rs.getBytes("fmsgdata"));
                    tempResultEntity.setStatus(rs.getString("fstatus"));
                    tempResultEntity.setReConsumeTime(rs.getInt("freconsumetime"));
                    tempResultEntity.setCreateTime(rs.getTimestamp("fcreatetime"));
                    tempResultEntity.setUpdateTime(rs.getTimestamp("fupdatetime"));
                    tempResultEntity.setSchTime(rs.getTimestamp("fschtime"));
                    return tempResultEntity;
                }

                return null;
            }
        });

    }


    /**
     * Fetches up to count rows for a vhost whose status is any value in statusArray, optionally
     * limited to one queue, ordered by FSCHTIME ascending. FMSGDATA is not selected, so msgData is
     * never set on the returned entities.
     */
    public static List<QueueTodoMessageEntity> queryList(String vhost, IStoreDbConfig storeDbConfig
            , int count, String[] statusArray,
                                                         String queueName) {

        List<QueueTodoMessageEntity> resultEntityList = new ArrayList<>(count);

        String msgTable = storeDbConfig.getQueueTodoMessageTable();
        // count is concatenated into the TOP clause; for example, count 50 yields "select top 50
        // ...".
        String selectSql = "select top " + count
                + " fid,fvhost,fqueuename,fregion,fappid,finstanceid,fstatus,freconsumetime,fcreatetime,fupdatetime" +
                ",fschtime from " + msgTable + " where fvhost = ? and fstatus in ";

        List<Object> selectList = new ArrayList<>();

        selectList.add(vhost);

        // Builds one placeholder per status: three statuses give "?,?,?," and deleteCharAt then
        // drops the trailing comma to leave "?,?,?". statusArray must be non-empty, since
        // deleteCharAt on an empty builder throws StringIndexOutOfBoundsException.
        StringBuilder statusSb = new StringBuilder();
        for (int i = 0; i < statusArray.length; ++i) {
            statusSb.append("?").append(",");
        }
        statusSb.deleteCharAt(statusSb.length() - 1);

        selectSql += "(" + statusSb + ")";

        // Status values follow vhost in the parameter list, matching the placeholder order in the
        // SQL.
        Collections.addAll(selectList, statusArray);

        // A null or empty queueName adds no queue filter, so rows from every queue in the vhost
        // can be returned.
        if (queueName != null && !queueName.equals("")) {
            selectSql += " and fqueuename = ?";
            Collections.addAll(selectList, queueName);
        }

        selectSql += " order by fschtime asc;";

        // The handler fills resultEntityList as a side effect and returns null, so the query's own
        // return value is ignored.
        DB.query(DBRoute.of(storeDbConfig.getRouteKey()), selectSql, selectList.toArray(), new ResultSetHandler<Object>() {

            @Override
            public Object handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    QueueTodoMessageEntity tempEntity = new QueueTodoMessageEntity();
                    tempEntity.setId(rs.getLong("fid"));
                    tempEntity.setVhost(rs.getString("fvhost"));
                    tempEntity.setQueueName(rs.getString("fqueuename"));
                    tempEntity.setRegion(rs.getString("fregion"));
                    tempEntity.setAppId(rs.getString("fappid"));
                    tempEntity.setInstanceId(rs.getString("finstanceid"));
                    tempEntity.setStatus(rs.getString("fstatus"));
                    tempEntity.setReConsumeTime(rs.getInt("freconsumetime"));
                    tempEntity.setCreateTime(rs.getTimestamp("fcreatetime"));
                    tempEntity.setUpdateTime(rs.getTimestamp("fupdatetime"));
                    tempEntity.setSchTime(rs.getTimestamp("fschtime"));
                    resultEntityList.add(tempEntity);
                }

                return null;
            }
        });

        return resultEntityList;

    }


    /**
     * Uses the same filter, limit and ordering as queryList but also selects FMSGDATA, so each
     * returned entity carries its message bytes.
     */
    public static List<QueueTodoMessageEntity> queryListForMsgdata(String vhost, IStoreDbConfig storeDbConfig, int count, String[] statusArray, String queueName) {

        List<QueueTodoMessageEntity> resultEntityList = new ArrayList<>(count);

        String msgTable = storeDbConfig.getQueueTodoMessageTable();
        String selectSql = "select top " + count
                + " fid,fvhost,fqueuename,fregion,fappid,finstanceid,fmsgdata,fstatus,freconsumetime,fcreatetime,fupdatetime" +
                ",fschtime from " + msgTable + " where fvhost = ? and fstatus in ";

        List<Object> selectList = new ArrayList<>();

        selectList.add(vhost);

        StringBuilder statusSb = new StringBuilder();
        // statusArray must be non-empty for the same reason as in queryList: deleteCharAt on an
        // empty builder throws.
        for (int i = 0; i < statusArray.length; ++i) {
            statusSb.append("?").append(",");
        }
        statusSb.deleteCharAt(statusSb.length() - 1);

        selectSql += "(" + statusSb + ")";

        Collections.addAll(selectList, statusArray);

        if (queueName != null && !queueName.equals("")) {
            selectSql += " and fqueuename = ?";
            Collections.addAll(selectList, queueName);
        }

        selectSql += " order by fschtime asc;";

        DB.query(DBRoute.of(storeDbConfig.getRouteKey()), selectSql, selectList.toArray(), new ResultSetHandler<Object>() {

            @Override
            public Object handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    QueueTodoMessageEntity tempEntity = new QueueTodoMessageEntity();
                    tempEntity.setId(rs.getLong("fid"));
                    tempEntity.setVhost(rs.getString("fvhost"));
                    tempEntity.setQueueName(rs.getString("fqueuename"));
                    tempEntity.setRegion(rs.getString("fregion"));
                    tempEntity.setAppId(rs.getString("fappid"));
                    tempEntity.setInstanceId(rs.getString("finstanceid"));
                    tempEntity.setMsgData(rs.getBytes("fmsgdata"));
                    tempEntity.setStatus(rs.getString("fstatus"));
                    tempEntity.setReConsumeTime(rs.getInt("freconsumetime"));
                    tempEntity.setCreateTime(rs.getTimestamp("fcreatetime"));
                    tempEntity.setUpdateTime(rs.getTimestamp("fupdatetime"));
                    tempEntity.setSchTime(rs.getTimestamp("fschtime"));
                    resultEntityList.add(tempEntity);
                }

                return null;
            }
        });

        return resultEntityList;

    }


    /**
     * Sets one status on every listed id in a single statement and stamps FUPDATETIME with the
     * current time. Returns false for a null or empty list without touching the database, and
     * otherwise true when at least one row changed.
     */
    public static boolean updateList(IStoreDbConfig storeDbConfig, List<Long> idList, String status) {

        if ((idList == null) || (idList.size() == 0)) {
            return false;
        }

        String msgTable = storeDbConfig.getQueueTodoMessageTable();

        String updateSql = "update " + msgTable + " set fstatus=?,fupdatetime=? where fid in ";

        List<Object> updateList = new ArrayList<>();

        // status and the timestamp are bound first because their placeholders come before the IN
        // list.
        Collections.addAll(updateList, status, new Date());

        // One placeholder per id; for example, ids [7, 9] produce "in (?,?)", and the ids are
        // appended after the two SET values.
        StringBuilder idSb = new StringBuilder();
        for (int i = 0; i < idList.size(); ++i) {
            idSb.append("?").append(",");
        }
        idSb.deleteCharAt(idSb.length() - 1);
        updateSql += "(" + idSb + ")";

        updateList.addAll(idList);

        boolean flag = false;

        int updateSize = DB.update(DBRoute.of(storeDbConfig.getRouteKey()), updateSql, updateList.toArray());
        if (updateSize > 0) {
            flag = true;
        }

        return flag;
    }

    /**
     * Single-row form of updateList: returns true only when a row with this id exists and the
     * update changed it.
     */
    public static boolean update(IStoreDbConfig storeDbConfig, long id, String status) {

        String msgTable = storeDbConfig.getQueueTodoMessageTable();

        String updateSql = "update " + msgTable + " set fstatus=?,fupdatetime=?";

        List<Object> updateList = new ArrayList<>();

        Collections.addAll(updateList, status, new Date());

        updateSql += " where fid = ?;";

        Collections.addAll(updateList, id);

        boolean flag = false;

        int updateSize = DB.update(DBRoute.of(storeDbConfig.getRouteKey()), updateSql, updateList.toArray());
        if (updateSize > 0) {
            flag = true;
        }

        return flag;
    }



    /**
     * Deletes rows by id in one IN statement. Returns false for null or empty input, or when no
     * row matched.
     */
    public static boolean deleteList(IStoreDbConfig storeDbConfig, List<Long> idList) {

        if ((idList == null) || (idList.size() == 0)) {
            return false;
        }

        String msgTable = storeDbConfig.getQueueTodoMessageTable();
        String deleteSql = "delete from " + msgTable + " where fid in ";

        List<Object> deleteList = new ArrayList<>();

        StringBuilder idSb = new StringBuilder();
        for (int i = 0; i < idList.size(); ++i) {
            idSb.append("?").append(",");
        }
        idSb.deleteCharAt(idSb.length() - 1);
        deleteSql += "(" + idSb + ")";

        deleteList.addAll(idList);

        boolean flag = false;
        int deleteSize = DB.update(DBRoute.of(storeDbConfig.getRouteKey()), deleteSql, deleteList.toArray());
        if (deleteSize > 0) {
            flag = true;
        }

        return flag;


    }


    /**
     * Removes rows of a vhost created before beforeDate and returns how many were deleted. When
     * whereStatus is null or empty, the status condition is left out, so every older row of the
     * vhost is deleted regardless of status.
     */
    public static int deleteList(String vhost, IStoreDbConfig storeDbConfig, Date beforeDate, String[] whereStatus) {

        String msgTable = storeDbConfig.getQueueTodoMessageTable();
        String deleteSql = "delete from " + msgTable + " where fvhost = ? and fcreatetime < ?";

        List<Object> deleteList = new ArrayList<>();

        deleteList.add(vhost);
        deleteList.add(beforeDate);

        if (whereStatus != null && whereStatus.length > 0) {
            StringBuilder statusSb = new StringBuilder();
            // Placeholders and values are added in the same loop, keeping them aligned after vhost
            // and beforeDate; for example, two statuses append "and fstatus in (?,?)".
            for (int i = 0; i < whereStatus.length; ++i) {
                statusSb.append("?").append(",");
                deleteList.add(whereStatus[i]);
            }
            statusSb.deleteCharAt(statusSb.length() - 1);

            deleteSql += " and fstatus in (" + statusSb + ")";
        }


        return DB.update(DBRoute.of(storeDbConfig.getRouteKey()), deleteSql, deleteList.toArray());


    }


    /**
     * Collects each distinct pair of queue name and app id stored for the vhost, wrapping each
     * pair with the config's bizType. The set is empty when the vhost has no rows.
     */
    public static Set<PigeonNoRouteQueueNameWrapper> queryDistanctQueueName(String vhost, IStoreDbConfig storeDbConfig) {

        Set<PigeonNoRouteQueueNameWrapper> noConsumerList = new HashSet<>();

        String msgTable = storeDbConfig.getQueueTodoMessageTable();

        String selectSql = "select distinct fqueuename,fappid from " + msgTable + " where fvhost=?";

        DB.query(DBRoute.of(storeDbConfig.getRouteKey()), selectSql, new Object[]{vhost}, new ResultSetHandler<Object>() {
            @Override
            public Object handle(ResultSet rs) throws Exception {

                while (rs.next()) {
                    PigeonNoRouteQueueNameWrapper noConsumerWrapper = new PigeonNoRouteQueueNameWrapper(storeDbConfig.bizType() ,rs.getString("fappid"), rs.getString("fqueuename"));
                    noConsumerList.add(noConsumerWrapper);
                }

                return null;
            }
        });

        return noConsumerList;

    }


}
