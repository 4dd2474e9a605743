/*
 * Defines a fixed catalog of platform error codes as static final ErrorCode constants, each built
 * during class initialization by one of two private factories that prepend "bos." to a short code.
 * The two-argument factory gives the ErrorCode constructor a finished message, and some of those
 * messages are looked up with Resources.get at that moment. The four-argument factory instead
 * hands ErrorCode.of the resource project, a resource key and default text alongside the prefixed
 * code. Most remaining constants carry a bare "%s" template. Callers only read the final fields,
 * and the class cannot be instantiated.
 */
package kd.bos.exception;

import kd.bos.bundle.Resources;

/**
 * Holds only static members, and the annotation silences unused-member warnings for the whole
 * class, which matters because none of the ErrorCode constants is read anywhere inside it.
 */
@SuppressWarnings("unused")
public class BosErrorCode {

    /**
     * Both factories concatenate this in front of the short code, so bos("cephRead", ...) yields
     * the code "bos.cephRead". As a compile-time constant it is usable by every field initializer
     * below, whatever their textual order.
     */
    public static final String BOS_ERROR_CODE_PREFIX = "bos.";

    /**
     * Plays two roles: the project name passed to Resources.get for messages resolved here, and
     * the project argument forwarded to ErrorCode.of by the four-argument factory.
     */
    public static final String BOS_EXCEPTION = "bos-exception";

    /**
     * Builds the code by plain string concatenation and passes the message through untouched, so
     * any resource lookup must already have happened at the call site. A null errorCode would not
     * fail here: Java concatenation turns it into "bos.null".
     */
    private static final ErrorCode bos(String errorCode, String message) {
        return new ErrorCode(BOS_ERROR_CODE_PREFIX + errorCode, message);
    }

    /**
     * Unlike the two-argument form, the resource key and default text travel to ErrorCode.of
     * separately from the prefixed code, leaving whatever is done with project and key to
     * ErrorCode. For reportPluginNotFound the code becomes "bos.reportPluginNotFound" while the
     * key stays "BosErrorCode_1".
     */
    private static ErrorCode bos(String errorCode, String project, String code, String message) {
        return ErrorCode.of(BOS_ERROR_CODE_PREFIX + errorCode, project, code, message);
    }

    /**
     * Private, so the class is never instantiated and every constant is reached statically.
     */
    private BosErrorCode() {
    }

    /**
     * The message is resolved by Resources.get while the class initializes, and only the resulting
     * string reaches ErrorCode, not the key. This constant therefore keeps whatever text came back
     * at that single moment.
     */
    public static final ErrorCode systemError = bos("systemError", Resources.get(BOS_EXCEPTION, "BosErrorCode_0", "系统内部异常。"));
    /**
     * A bare "%s" template has no fixed wording of its own, so the entire message text comes from
     * whatever value is substituted for the placeholder.
     */
    public static final ErrorCode paramError = bos("paramError", "%s");
    /**
     * These three report codes, together with reportHeadEmpty further down, use the four-argument
     * factory, so their keys BosErrorCode_1 to BosErrorCode_3 are not resolved in this class, in
     * contrast with systemError above.
     */
    public static final ErrorCode reportPluginNotFound = bos("reportPluginNotFound", BOS_EXCEPTION, "BosErrorCode_1", "%s");
    public static final ErrorCode reportPluginInitError = bos("reportPluginInitError", BOS_EXCEPTION, "BosErrorCode_2", "%s");
    public static final ErrorCode reportQueryError = bos("reportQueryError", BOS_EXCEPTION, "BosErrorCode_3", "%s");
    public static final ErrorCode cannotLoadBeanClass = bos("cannotLoadBeanClass", "%s");
    public static final ErrorCode notWritableProperty = bos("notWritableProperty", "%s"); //设置属性不存在
    public static final ErrorCode startFileServerFaild = bos("startFileServerFaild", "%s");
    public static final ErrorCode storagePackageNotExist = bos("storagePackageNotExist", "%s");
    public static final ErrorCode configZookeepConfig = bos("configZookeepConfig", "%s");
    public static final ErrorCode applicationContext = bos("applicationContext", "%s");
    public static final ErrorCode requestContext = bos("requestContext", "%s"); //BOS没有请求上线文
    public static final ErrorCode bOSSendFileFailed = bos("bOSSendFileFailed", "%s");
    public static final ErrorCode notReableProperty = bos("notReableProperty", "%s");
    public static final ErrorCode scriptNotFound = bos("scriptNotFound", "%s");
    public static final ErrorCode requestTypeNonMultipart = bos("requestTypeNonMultipart", "%s");
    public static final ErrorCode bOS = bos("bOS", "%s");
    public static final ErrorCode expressionParseFailed = bos("expressionParseFailed", "%s");
    public static final ErrorCode getSqliteConnection = bos("getSqliteConnection", "%s");
    public static final ErrorCode beanCurrentlyInCreation = bos("beanCurrentlyInCreation", "%s");
    public static final ErrorCode recordAlreadyExist = bos("recordAlreadyExist", "%s");

    /**
     * Unlike the bare templates, these add fixed wording before the placeholder, so any message
     * under "bos.redisRead" begins with "redis read error, " followed by the supplied detail.
     */
    public static final ErrorCode redisRead = bos("redisRead", "redis read error, %s");
    public static final ErrorCode redisWrite = bos("redisWrite", "redis write error, %s");

    /**
     * Each Jedis template names the exception type before the placeholder, and the code mirrors
     * the field name, for example "bos.jedisMovedDataException". The next line's template starts
     * with "InvalidURIException: " while its code is "bos.jedisInvalidURIException".
     */
    public static final ErrorCode jedisUnkownException = bos("jedisUnkownException", "JedisUnkownException: %s");
    public static final ErrorCode jedisInvalidURIException = bos("jedisInvalidURIException", "InvalidURIException: %s");
    public static final ErrorCode jedisAskDataException = bos("jedisAskDataException", "JedisAskDataException: %s");
    public static final ErrorCode jedisBusyException = bos("jedisBusyException", "JedisBusyException: %s");
    public static final ErrorCode jedisClusterCrossSlotException = bos("jedisClusterCrossSlotException", "JedisClusterCrossSlotException: %s");
    public static final ErrorCode jedisClusterException = bos("jedisClusterException", "JedisClusterException: %s");
    public static final ErrorCode jedisClusterMaxRedirectionsException = bos("jedisClusterMaxRedirectionsException", "JedisClusterMaxRedirectionsException: %s");
    public static final ErrorCode jedisConnectionException = bos("jedisConnectionException", "JedisConnectionException: %s");
    public static final ErrorCode jedisDataException = bos("jedisDataException", "JedisDataException: %s");
    public static final ErrorCode jedisException = bos("jedisException", "JedisException: %s");
    public static final ErrorCode jedisMovedDataException = bos("jedisMovedDataException", "JedisMovedDataException: %s");
    public static final ErrorCode jedisNoReachableClusterNodeException = bos("jedisNoReachableClusterNodeException", "JedisNoReachableClusterNodeException: %s");
    public static final ErrorCode jedisNoScriptException = bos("jedisNoScriptException", "JedisNoScriptException: %s");
    public static final ErrorCode jedisRedirectionException = bos("jedisRedirectionException", "JedisRedirectionException: %s");

    /**
     * These read and write pairs, like the ceph and hbase pairs after them, follow the redis
     * pattern: the code is "bos." plus the field name, and the template puts store-specific
     * wording before the detail.
     */
    public static final ErrorCode alluxioRead = bos("alluxioRead", "alluxio read error, %s");
    public static final ErrorCode alluxioWrite = bos("alluxioWrite", "alluxio write error, %s");

    public static final ErrorCode hbaseRead = bos("hbaseRead", "hbase read error, %s");
    public static final ErrorCode hbaseWrite = bos("hbaseWrite", "hbase write error, %s");

    public static final ErrorCode cephRead = bos("cephRead", "ceph read error, %s");
    public static final ErrorCode cephWrite = bos("cephWrite", "ceph write error, %s");

    /**
     * Configuration and messaging codes. In this block the field name does not always equal the
     * code string, so anything that matches on codes must use the string passed to the factory.
     */
    public static final ErrorCode zookeepConfiguration = bos("zookeepConfiguration", "zookeeper config error: %s");
    public static final ErrorCode nacosConfiguration = bos("nacosConfiguration", "nacos config error: %s");
    public static final ErrorCode rabbitmqConfiguration = bos("rabbitmqConfiguration", "rabbitmq config error: %s");
    public static final ErrorCode rabbitmqException = bos("rabbitmqException", "rabbitmq error: %s");
    public static final ErrorCode rocketmqConfiguration = bos("rocketmqConfiguration", "rocketmq config error: %s");
    public static final ErrorCode rocketmqException = bos("rocketmqException", "rocketmq error: %s");
    public static final ErrorCode kafkaConfiguration = bos("kafkaConfiguration", "kafka config error: %s");
    public static final ErrorCode kafkaException = bos("kafkaException", "kafka error: %s");
    public static final ErrorCode mqServerConfiguration = bos("mqServerConfiguration", "mq server config error: %s");
    /**
     * The field is resourceThreadPoolConfiguration, but the code is
     * "bos.resourceBalancerThreadPoolConfiguration".
     */
    public static final ErrorCode resourceThreadPoolConfiguration = bos("resourceBalancerThreadPoolConfiguration", "resource balancer thread pool config error: %s");
    public static final ErrorCode mqException = bos("mqException", "mq error: %s");
    public static final ErrorCode mqConfiguration = bos("mqConfiguration", "mq config error: %s");
    /**
     * The field is zkMqMeta, but the code is "bos.mqMeta".
     */
    public static final ErrorCode zkMqMeta = bos("mqMeta", "zk manage mq meta error: %s");
    /**
     * The template separates the detail with a full-width colon rather than the ASCII ": " its
     * neighbours use.
     */
    public static final ErrorCode partitionMqException = bos("partitionMqException","partition Mq Exception：%s");
    /**
     * The short codes keep their capitals, giving "bos.BESmqConfiguration" and
     * "bos.BESMQException", whose case patterns differ. The JMS pair below does the same.
     */
    public static final ErrorCode besmqConfiguration = bos("BESmqConfiguration", "BESmq config error: %s");
    public static final ErrorCode besmqException = bos("BESMQException", "BES MQ error: %s");
    public static final ErrorCode jmsmqConfiguration = bos("JMSmqConfiguration", "JMSmq config error: %s");
    public static final ErrorCode jmsmqException = bos("JMSMQException", "JMS MQ error: %s");
    /**
     * From here to the end, most constants are bare "%s" templates built by the two-argument
     * factory. The exceptions are reportHeadEmpty and the messages resolved with Resources.get.
     */
    public static final ErrorCode findModelFailed = bos("findModelFailed", "%s");
    public static final ErrorCode storagePackageCantCreateDir = bos("storagePackageCantCreateDir", "%s");//创建包目录失败
    public static final ErrorCode jSONParsing = bos("jSONParsing", "%s");
    public static final ErrorCode noUniqueBeanDefinition = bos("noUniqueBeanDefinition", "%s");//spring 多个服务
    public static final ErrorCode beanInstantiation = bos("beanInstantiation", "%s");
    public static final ErrorCode metaNotFound = bos("metaNotFound", "%s");
    public static final ErrorCode render = bos("render", "%s");
    public static final ErrorCode moreThanOneRoot = bos("moreThanOneRoot", "%s");
    public static final ErrorCode unsupportedConfigType = bos("unsupportedConfigType", "%s");
    public static final ErrorCode parse = bos("parse", "%s");
    public static final ErrorCode storageIO = bos("storageIO", "%s");//io错误
    public static final ErrorCode noSuchMessage = bos("noSuchMessage", "%s");
    public static final ErrorCode resoveParameterFailed = bos("resoveParameterFailed", "%s");
    public static final ErrorCode variableNotValid = bos("variableNotValid", "%s");
    public static final ErrorCode closeFileFailed = bos("closeFileFailed", "%s");
    public static final ErrorCode beans = bos("beans", "%s");
    public static final ErrorCode propertyAlreadyExist = bos("propertyAlreadyExist", "%s");
    public static final ErrorCode classConversion = bos("classConversion", "%s");
    public static final ErrorCode storageDBSQL = bos("storageDBSQL", "%s");
    public static final ErrorCode typeMismatch = bos("typeMismatch", "%s");
    public static final ErrorCode sessionTimeout = bos("sessionTimeout", "%s");
    public static final ErrorCode beanDefinitionValidation = bos("beanDefinitionValidation", "%s");
    public static final ErrorCode uploadExtentionNotAllowed = bos("uploadExtentionNotAllowed", "%s");
    public static final ErrorCode schemeInvalid = bos("schemeInvalid", "%s");
    /**
     * Five redis codes start here; the last three distinguish per-entry size, entry count and
     * total size limits only by their code strings, since all share the same bare template.
     */
    public static final ErrorCode redisConnection = bos("redisConnection", "%s");
    public static final ErrorCode redisNotAvailable = bos("redisNotAvailable", "%s");
    public static final ErrorCode redisCacheOverMaxSize = bos("redisCacheOverMaxSize", "%s");
    public static final ErrorCode redisCacheOverMaxCount = bos("redisCacheOverMaxCount", "%s");
    public static final ErrorCode redisCacheOverMaxTotalSize = bos("redisCacheOverMaxTotalSize", "%s");
    /**
     * These, like the three redis limit codes above, differ only by code string, so a caller picks
     * among them by code and supplies the whole explanation as the argument.
     */
    public static final ErrorCode dbOverMaxCount = bos("dbOverMaxCount", "%s");
    public static final ErrorCode limitOverMaxCount = bos("limitOverMaxCount", "%s");
    public static final ErrorCode govRequestTimeout = bos("govRequestTimeout", "%s");
    public static final ErrorCode unsatisfiedDependency = bos("unsatisfiedDependency", "%s");
    public static final ErrorCode fatalBean = bos("fatalBean", "%s");
    public static final ErrorCode createDirectoryFailed = bos("createDirectoryFailed", "%s");
    public static final ErrorCode configRedisConfig = bos("configRedisConfig", "%s");
    public static final ErrorCode otherUnknow = bos("otherUnknow", "%s");
    public static final ErrorCode storageDBNotConnect = bos("storageDBNotConnect", "%s");
    public static final ErrorCode bOSNotImplemented = bos("bOSNotImplemented", "%s");
    public static final ErrorCode sQLNOTVALIDBEGINWITHSELECT = bos("sQLNOTVALIDBEGINWITHSELECT", "%s");
    public static final ErrorCode schemeSave = bos("schemeSave", "%s");
    public static final ErrorCode storageFileExist = bos("storageFileExist", "%s");
    /**
     * Takes the four-argument path like the three report codes near the top, passing key
     * BosErrorCode_4 to ErrorCode.of instead of resolving it here.
     */
    public static final ErrorCode reportHeadEmpty = bos("reportHeadEmpty", BOS_EXCEPTION, "BosErrorCode_4", "");
    public static final ErrorCode fileServerNotConfigured = bos("fileServerNotConfigured", "%s");
    public static final ErrorCode previewFailed = bos("previewFailed", "%s");
    public static final ErrorCode uploadFailed = bos("uploadFailed", "%s");
    public static final ErrorCode downloadFailed = bos("downloadFailed", "%s");
    public static final ErrorCode tempfileTimeout = bos("tempfileTimeout", "%s");
    public static final ErrorCode notSupportGetfileSize = bos("notSupportGetfileSize", "%s");
    public static final ErrorCode fileIsExistFailed = bos("fileIsExistFailed", "%s");
    public static final ErrorCode deleteFailed = bos("deleteFailed", "%s");
    public static final ErrorCode getTicketFailed = bos("getTicketFailed", "%s");
    public static final ErrorCode storagePackageRenameFailed = bos("storagePackageRenameFailed", "%s");
    public static final ErrorCode nullValueInNestedPath = bos("nullValueInNestedPath", "%s");
    public static final ErrorCode conversionNotSupported = bos("conversionNotSupported", "%s");
    public static final ErrorCode storageFileNotExist = bos("storageFileNotExist", "%s");
    public static final ErrorCode beanIsAbstract = bos("beanIsAbstract", "%s");
    public static final ErrorCode accessSqliteDB = bos("accessSqliteDB", "%s");
    public static final ErrorCode openFileFailed = bos("openFileFailed", "%s");
    public static final ErrorCode scriptExecute = bos("scriptExecute", "%s");
    public static final ErrorCode illegalProtocol = bos("illegalProtocol", "%s");
    public static final ErrorCode sQLTranslate = bos("sQLTranslate", "%s");
    public static final ErrorCode beanDefinitionStore = bos("beanDefinitionStore", "%s");
    public static final ErrorCode dataSource = bos("dataSource", "%s");
    public static final ErrorCode sQLConnection = bos("sQLConnection", "%s");
    public static final ErrorCode sQLRWTimeOut = bos("sQLRWTimeOut", "%s");
    public static final ErrorCode sQLDuplicateKey = bos("sQLDuplicateKey", "%s");
    public static final ErrorCode sQLTableNotExist = bos("sQLTableNotExist", "%s");
    public static final ErrorCode storageFileRenameFailed = bos("storageFileRenameFailed", "%s");
    public static final ErrorCode mCConnect = bos("mCConnect", "%s");
    public static final ErrorCode missingRequiredProperties = bos("missingRequiredProperties", "%s");
    public static final ErrorCode schemeRead = bos("schemeRead", "%s");
    public static final ErrorCode noSuchBeanDefinition = bos("noSuchBeanDefinition", "%s");
    public static final ErrorCode beanCreationNotAllowed = bos("beanCreationNotAllowed", "%s");
    public static final ErrorCode executeBatch = bos("executeBatch", "%s");
    public static final ErrorCode passwordNull = bos("passwordNull", "%s");
    public static final ErrorCode storageCantCreateRootDir = bos("storageCantCreateRootDir", "%s");
    public static final ErrorCode sQLDeployLApp = bos("sQLDeployLApp", "%s");
    public static final ErrorCode methodInvocation = bos("methodInvocation", "%s");
    public static final ErrorCode registerPasswordNotSame = bos("registerPasswordNotSame", "%s");
    public static final ErrorCode beanNotOfRequiredType = bos("beanNotOfRequiredType", "%s");
    public static final ErrorCode variableNameNotFound = bos("variableNameNotFound", "%s");
    public static final ErrorCode fetchModelInfoFailed = bos("fetchModelInfoFailed", "%s");
    public static final ErrorCode storagePackageExist = bos("storagePackageExist", "%s");
    public static final ErrorCode variableNotFound = bos("variableNotFound", "%s");
    public static final ErrorCode loadSqliteDriver = bos("loadSqliteDriver", "%s");
    public static final ErrorCode storageFileDeleteFailed = bos("storageFileDeleteFailed", "%s");
    public static final ErrorCode sQL = bos("sQL", "%s");
    public static final ErrorCode storageFileSaveFailed = bos("storageFileSaveFailed", "%s");
    public static final ErrorCode resolveTableName = bos("resolveTableName", "%s");
    public static final ErrorCode conversionFailed = bos("conversionFailed", "%s");
    public static final ErrorCode illegalPropteryName = bos("illegalPropteryName", "%s");
    public static final ErrorCode storageFileDeleted = bos("storageFileDeleted", "%s");
    public static final ErrorCode beanCreation = bos("beanCreation", "%s");
    public static final ErrorCode usernameNull = bos("usernameNull", "%s");
    public static final ErrorCode nullError = bos("nullError", "%s");
    public static final ErrorCode findPropertyFailed = bos("findPropertyFailed", "%s");
    public static final ErrorCode operateKeyNotValid = bos("operateKeyNotValid", "%s");
    public static final ErrorCode scriptParse = bos("scriptParse", "%s");
    public static final ErrorCode transactionLeak = bos("transactionLeak", "%s");
    public static final ErrorCode converterNotFound = bos("converterNotFound", "%s");
    public static final ErrorCode beanIsNotAFactory = bos("beanIsNotAFactory", "%s");
    public static final ErrorCode uploadFileAlreadyExist = bos("uploadFileAlreadyExist", "%s");
    /**
     * The field is operationFailed, but the code is "bos.bosOperationFAILED", so "bos" appears
     * twice in the full code.
     */
    public static final ErrorCode operationFailed = bos("bosOperationFAILED", "%s");
    /**
     * Messages for keys BosErrorCode_5 through BosErrorCode_9 are resolved here, at class
     * initialization. Across the class the keys run from BosErrorCode_0 to BosErrorCode_16 in
     * order of appearance, each used once.
     */
    public static final ErrorCode overMaxLengthToUpLoad = bos("overMaxLengthToUpLoad", Resources.get(BOS_EXCEPTION, "BosErrorCode_5", ""));
    /**
     * The default template embeds the placeholder inside the sentence, so the supplied argument is
     * the entity identifier and not a full description.
     */
    public static final ErrorCode entityMetaDataNotExist = bos("entityMetaDataNotExist", Resources.get(BOS_EXCEPTION, "BosErrorCode_6", "实体%s元数据不存在。"));
    public static final ErrorCode designMetaDataNotExist = bos("designMetaDataNotExist", Resources.get(BOS_EXCEPTION, "BosErrorCode_7", ""));
    public static final ErrorCode fieldNotExist = bos("fieldNotExist", Resources.get(BOS_EXCEPTION, "BosErrorCode_8", ""));
    public static final ErrorCode canNotCast = bos("canNotCast", Resources.get(BOS_EXCEPTION, "BosErrorCode_9", ""));
    public static final ErrorCode filterSqlBuilder = bos("filterSqlBuilder", "%s");
    /**
     * Keys BosErrorCode_10 and BosErrorCode_11 are resolved here. Both defaults place the
     * placeholder where the config entry name goes, so the argument is that name.
     */
    public static final ErrorCode configNotFound = bos("configNotFound", Resources.get(BOS_EXCEPTION, "BosErrorCode_10", "配置条目%s不存在"));
    public static final ErrorCode configParseException = bos("configParseException.", Resources.get(BOS_EXCEPTION, "BosErrorCode_11", "配置条目%s解析失败"));
    /**
     * Keys BosErrorCode_12 through BosErrorCode_14 are resolved at load. Each default puts fixed
     * wording first, then a comma, then the supplied detail.
     */
    public static final ErrorCode actionNotFound = bos("actionNotFound", Resources.get(BOS_EXCEPTION, "BosErrorCode_12", "action不存在,%s"));
    public static final ErrorCode actionClassNotFound = bos("actionClassNotFound", Resources.get(BOS_EXCEPTION, "BosErrorCode_13", "action类不存在,%s"));
    public static final ErrorCode actionMethodNotFound = bos("actionMethodNotFound", Resources.get(BOS_EXCEPTION, "BosErrorCode_14", "action方法不存在,%s"));
    public static final ErrorCode apiIO = bos("apiIO", "%s");
    public static final ErrorCode apiCommon = bos("apiCommon", "%s");
    /**
     * Key BosErrorCode_15 is resolved at load. Its default prefixes the detail with fixed wording
     * about the authentication failure.
     */
    public static final ErrorCode oAuthSecurity = bos("oAuthSecurity", Resources.get(BOS_EXCEPTION, "BosErrorCode_15", "oAuth认证失败,%s"));
    public static final ErrorCode fulltextException = bos("fulltextException", "%s");
    /**
     * Key BosErrorCode_16, the last resource key in the class, is resolved at load with a default
     * that puts fixed text before the detail.
     */
    public static final ErrorCode printFailed = bos("printFailed", Resources.get(BOS_EXCEPTION, "BosErrorCode_16", "打印失败,%s"));
    public static final ErrorCode serverlessException = bos("serverlessException", "%s");
    public static final ErrorCode fileserviceException = bos("fileserviceException", "%s");
    public static final ErrorCode circuitBreak = bos("circuitBreak", "%s");
    public static final ErrorCode circuitBreakFallback = bos("circuitBreakFallback", "%s");
    public static final ErrorCode openFeign = bos("openFeign", "%s");
    public static final ErrorCode restTemplate = bos("restTemplate", "%s");
    public static final ErrorCode dlock = bos("dlock", "%s");
    public static final ErrorCode apm = bos("apm", "%s");
    /**
     * These short codes contain hyphens and already start with "bos-", so the prefix gives full
     * codes such as "bos.bos-id" and "bos.bos-elasticsearch". The ALGO field maps to
     * "bos.bos-algo".
     */
    public static final ErrorCode bosId = bos("bos-id", "%s");
    public static final ErrorCode bosElasticSearch = bos("bos-elasticsearch", "%s");
    public static final ErrorCode ALGO = bos("bos-algo", "%s");
    /**
     * The plain and warning logorm codes share the "bos.bos-logorm" stem. The warning one differs
     * only by its "-warn" suffix.
     */
    public static final ErrorCode logorm = bos("bos-logorm", "%s");
    public static final ErrorCode logormWarn = bos("bos-logorm-warn", "%s");
    /**
     * The field is tableNotDefined, but the code is "bos.orm-entity-tablenotdefined", all
     * lowercase with hyphens.
     */
    public static final ErrorCode tableNotDefined = bos("orm-entity-tablenotdefined", "%s");
    /**
     * The field is mservicError, while the code string is "bos.mserviceError", so the two are
     * spelled differently.
     */
    public static final ErrorCode mservicError = bos("mserviceError", "%s");
    /**
     * The minio codes separate an initialization failure from a missing bucket, again only by code
     * string over a bare template.
     */
    public static final ErrorCode minioInitError = bos("minioInitError", "%s");
    public static final ErrorCode minioBucketNotExist = bos("minioBucketNotExist", "%s");
    /**
     * The underscore stays in the short code, giving full codes like "bos.atomicIncr_delError".
     * The seven atomicIncr codes share that stem and differ only in the suffix after it.
     */
    public static final ErrorCode atomicIncr_delError = bos("atomicIncr_delError", "%s");
    public static final ErrorCode atomicIncr_setError = bos("atomicIncr_setError", "%s");
    public static final ErrorCode atomicIncr_insertError = bos("atomicIncr_insertError", "%s");
    public static final ErrorCode atomicIncr_incrBySqlError = bos("atomicIncr_incrBySqlError", "%s");
    public static final ErrorCode atomicIncr_setnxError = bos("atomicIncr_setnxError", "%s");
    /**
     * The last two atomicIncr codes name an invalid key and an invalid value rather than a failed
     * operation. Like the rest of the group, they carry no fixed message text.
     */
    public static final ErrorCode atomicIncr_invalidKey = bos("atomicIncr_invalidKey", "%s");
    public static final ErrorCode atomicIncr_invalidValue = bos("atomicIncr_invalidValue", "%s");
    
}
