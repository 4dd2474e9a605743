package kd.bos.pigeon.core.store.db.helper;

import java.util.ServiceLoader;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datasync.DtsExcludeSyncContext;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;

public class QueueTableHelper {

    private static final Log LOGGER = LogFactory.getLog(QueueTableHelper.class);

    public static void tableInit() {
        String accountId = RequestContext.get().getAccountId();

        DLock dLock = DLock.create("/dlock/pigeon/tableInit_" + accountId);

        try {
            // When the lock is not acquired, the method returns without creating anything.
            if (!dLock.tryLock()) {
                return;
            }
            Class.forName("kd.bos.ksql.shell.Driver");
            DtsExcludeSyncContext.create();

            //业务类型遍历
            ServiceLoader<IStoreDbConfig> storeDbConfigList = ServiceLoader.load(IStoreDbConfig.class);

            //根据业务类型，遍历建表
            for (IStoreDbConfig tempStoreDbConfig : storeDbConfigList) {

                // The transaction name combines the account id and the bizType, one per business
                // type; an exception from any type ends the loop and is logged below.
                try (TXHandle txHandle = TX.requiresNew("PIGEON_TABLE_INIT_" + accountId + "_" + tempStoreDbConfig.bizType())) {
                    QueueEntityHelper.initTable(tempStoreDbConfig);
                    QueueMessageEntityHelper.initTable(tempStoreDbConfig);
                    QueueTodoMessageEntityHelper.initTable(tempStoreDbConfig);
                }

            }

        } catch (Exception e) {
            LOGGER.error("pigeonServerTableInitError", e);
        } finally {
            dLock.unlock();
        }

    }

}
