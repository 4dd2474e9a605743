/*
 * Converts SQLExceptions into KDException under a chosen error code, controlled by one
 * system-property switch. Every method first asks isShowSqlError. When it is on, the original
 * exception is kept as the cause and its message is passed on. When it is off, only the error code
 * and the fixed text "sql exception" remain, with no cause attached.
 */
package kd.bos.exception;

import java.sql.SQLException;

/**
 * 用于安全的抛出业务异常，可按配置不将sql异常详情传给前端
 */
public class SecureExceptionUtil {

	/**
	 * 重新抛出SQL异常，抛出约定类型的sql异常
	 * 
	 * @param e SQL异常
	 * @throws SQLException 允许显示sql错误时抛出原异常
	 */
	public static void rethrowSQLException(SQLException e) throws SQLException {
		// When showing is on, the same SQLException object is rethrown unchanged. Otherwise it is
		// replaced by a KDException, which needs no throws clause here.
		if (isShowSqlError()) {
			throw e;
		} else {
			throw new KDException(BosErrorCode.sQL, "sql exception");
		}
	}

	/**
     * 封装SQL异常, 规避详细信息外传
     * 
     * @param e SQL异常
     * @return KDException
     */
    public static KDException wrapSQLException(SQLException e) {
        if (isShowSqlError())
        {
            return new KDException(e, BosErrorCode.sQL, e.getMessage());
        }
        // Leaving out the cause drops the driver's message and stack trace, so no SQL detail
        // travels with this exception.
        return new KDException(BosErrorCode.sQL, "sql exception");
    }

    /**
     * 封装SQL异常, 规避详细信息外传
     * 
     * @param errorCode ErrorCode
     * @param e SQL异常
     * @return KDException
     */
    public static KDException wrapSQLException(ErrorCode errorCode, SQLException e)
    {
        if (isShowSqlError())
        {
            return new KDException(e, errorCode, e.getMessage());
        }
        return new KDException(errorCode, "sql exception");
    }

    /**
     * 封装SQL超时异常
     * 
     * @param e SQL异常
     * @return KDException
     */
    public static KDException wrapSQLTimeoutException(SQLException e)
    {
        if (isShowSqlError())
        {
            return new KDException(e, BosErrorCode.sQLRWTimeOut, e.getMessage());
        }
        return new KDException(BosErrorCode.sQLRWTimeOut, "sql exception");
    }

    /**
     * 封装超出分表查询数量限制异常
     * 
     * @param e SQL异常
     * @return KDException
     */
    public static KDException wrapExceedShardingTbQueryLimitException(SQLException e)
    {
        if (isShowSqlError())
        {
            // The sharding-limit and multi-DB-write wrappers use XDBErrorCode constants instead of
            // BosErrorCode.
            return new KDException(e, XDBErrorCode.exceedShardingTableQueryLimit, e.getMessage());
        }
        return new KDException(XDBErrorCode.exceedShardingTableQueryLimit, "sql exception");
    }

    /**
     * 封装SQL唯一性冲突异常
     * 
     * @param e SQL异常
     * @return KDException
     */
    public static KDException wrapDuplicateKeyException(SQLException e)
    {
        if (isShowSqlError())
        {
            return new KDException(e, BosErrorCode.sQLDuplicateKey, e.getMessage());
        }
        return new KDException(BosErrorCode.sQLDuplicateKey, "sql exception");
    }
    /**
     * 封装共享库句柄多节点修改异常
     * 
     * @param e SQL异常
     * @return KDException
     */
    public static KDException wrapXdbMultiDBWrited(java.sql.SQLException e)
    {
        if (isShowSqlError())
        {
            return new KDException(e, XDBErrorCode.xdbMultiDBWrited, e.getMessage());
        }
        return new KDException(XDBErrorCode.xdbMultiDBWrited, "sql exception");
    }
    /**
     * 是否显示sql异常详情，默认显示
     */
    public static boolean isShowSqlError()
    {
        // The property is read on each call, so changing it takes effect at once. parseBoolean
        // accepts only "true", ignoring case, so an unset property shows details and any other
        // value hides them.
        return Boolean.parseBoolean(System.getProperty("sql.exception.showflag", "true"));
    }
}
