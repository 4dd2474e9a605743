/*
 * Holds the XDB ErrorCode constants, each built by one of two factories that put "xdb." before the
 * code name. Most constants get their message by looking up "XDBErrorCode_" + n in the
 * bos-exception bundle once, while the class initializes. xdbShardingCommon instead hands the
 * project, key and description to ErrorCode.of.
 */
package kd.bos.exception;

import kd.bos.bundle.Resources;

public class XDBErrorCode
{
	
	/**
	 * 项目标识
	 */
	public static final String PROJECT_NAME = "bos-exception";
	
    private static final String XDB_ERROR_CODE_PREFIX = "xdb.";
        
    private static final ErrorCode xdbErr(String errorCode, String message)
    {
        return new ErrorCode(XDB_ERROR_CODE_PREFIX + errorCode, message);
    }
    
    private static ErrorCode xdbErr(String errorCode, String project, String key, String desc)
    {
        return ErrorCode.of(XDB_ERROR_CODE_PREFIX + errorCode, project, key, desc);
    }
    
    /**
     * The class is never instantiated; only its static constants are used.
     */
    private XDBErrorCode()
    {
    }	
    /**
     * The message is only a %s placeholder, like xdbMultiDBWrited, so the detail text is supplied
     * when the error is raised.
     */
    public static final ErrorCode xdbSqlRWTimeOut = xdbErr("xdbSqlRWTimeOut", "%s");
    
    public static final ErrorCode xdbUpdateShardingColumn = xdbErr("xdbUpdateShardingColumn", Resources.get(PROJECT_NAME, "XDBErrorCode_" + 0, "不允许更新分片属性。"));
    
    public static final ErrorCode xdbShardingCommon = xdbErr("xdbShardingCommon", PROJECT_NAME, "XDBErrorCode_" + 4, "%s。");
    
    public static final ErrorCode xdbDeleteShardingColumn = xdbErr("xdbDeleteShardingColumn", Resources.get(PROJECT_NAME, "XDBErrorCode_" + 1, "不允许删除分片属性。"));
    
    public static final ErrorCode xdbRenameTable = xdbErr("xdbRenameTable", Resources.get(PROJECT_NAME, "XDBErrorCode_" + 2, "分片表不允许修改表名。"));
    
    public static final ErrorCode xdbDeleteShardingTable = xdbErr("xdbDeleteShardingTable", Resources.get(PROJECT_NAME, "XDBErrorCode_" + 3, "不允许删除分片表，请先删除分片配置。"));

    public static final ErrorCode exceedShardingTableQueryLimit = xdbErr("exceedShardingTableQueryLimit", Resources.get(PROJECT_NAME, "XDBErrorCode_" + 5, "查询数据范围过大，请尝试缩小查询范围。"));
    
    // 此处变量代表共享库句柄跨库写,%s－为详细错误内容
    public static final ErrorCode xdbMultiDBWrited = xdbErr("xdbMultiDBWrited", "%s");    
}
