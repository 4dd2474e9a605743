/*
 * Feeds one account's due messages into the dispatch stream on a repeating schedule. init stores
 * bizType and account and has to come before run. run prepares the DB context and tables once,
 * then hands a scan task to the bizType's scheduler under the account id. Each scan reads one
 * bounded batch of pending rows and stops at the first row not yet due. It wraps each due row as a
 * task with its message table and dispatches the batch. run and cancel share the cancelled flag
 * under the object's lock.
 */
package kd.bos.pigeon.dispatch.source;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dc.api.model.Account;
import kd.bos.pigeon.core.constant.PigeonConstant;
import kd.bos.pigeon.core.data.PigeonMessageDTO;
import kd.bos.pigeon.core.sch.PigeonSchService;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.StoreDbConfigFactory;
import kd.bos.pigeon.core.store.db.entity.QueueMessageEntity;
import kd.bos.pigeon.core.store.db.helper.QueueMessageEntityHelper;
import kd.bos.pigeon.core.store.db.helper.QueueTableHelper;
import kd.bos.pigeon.core.support.MessageStatus;
import kd.bos.pigeon.core.support.PigeonRequestContextUtil;
import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;

/**
 * The pigeon source of one account (vhost = account id): creates the tables, then every
 * MQ_PIGEON_TASK_GENERALMESSAGE_INTERVAL sends the due READY and RETRY messages through the stream.
 */
public class PigeonDispatchSourceFunction implements DispatchSourceFunction<PigeonMessageDTO> {

    /**
     * Upper bound on rows read per scan; due rows past it wait for a later scan.
     */
    private static final int SCAN_BATCH_SIZE = 1000;

    private String bizType;

    private Account account;

    /**
     * Read and written only inside run and cancel, which are both synchronized.
     */
    private boolean cancelled;

    @Override
    public void init(String bizType, Account account) {
        this.bizType = bizType;
        this.account = account;
    }

    @Override
    public synchronized void run(DispatchDataStream<PigeonMessageDTO> dispatchDataStream) {
        // Cancelled before its run started: no scan is scheduled.
        if (cancelled) {
            return;
        }
        // scan repeats this call on every run, on the scheduler's thread.
        PigeonRequestContextUtil.createDbRequestContext(account.getTenantId(), account.getAccountId());
        QueueTableHelper.tableInit();
        // Calling run again replaces the account's earlier scan task rather than adding a second
        // one.
        PigeonSchService.getPigeonSchService(bizType).startSch(account.getAccountId(), () -> scan(dispatchDataStream),
                PigeonConstant.MQ_PIGEON_TASK_GENERALMESSAGE_INTERVAL_VALUE);
    }

    private void scan(DispatchDataStream<PigeonMessageDTO> dispatchDataStream) {
        PigeonRequestContextUtil.createDbRequestContext(account.getTenantId(), account.getAccountId());
        // The DB config is fetched again on every scan, not kept between scans.
        IStoreDbConfig storeDbConfig = StoreDbConfigFactory.getDbConfigByBizType(bizType);
        // One timestamp per scan, so every row is judged against the same moment; a row whose
        // schTime equals now counts as due.
        Date now = new Date();
        List<DispatchTaskDTO<PigeonMessageDTO>> taskDTOList = new ArrayList<>();
        // Earliest fschtime first, so the first message not yet due ends the batch.
        for (QueueMessageEntity tempEntity : QueueMessageEntityHelper.queryList(account.getAccountId(), storeDbConfig, SCAN_BATCH_SIZE,
                new String[]{MessageStatus.READY.getDesc(), MessageStatus.RETRY.getDesc()}, null, null)) {
            if (tempEntity.getSchTime().after(now)) {
                break;
            }
            PigeonMessageDTO tempMessageDTO = new PigeonMessageDTO();
            tempMessageDTO.setId(tempEntity.getId());
            tempMessageDTO.setRegion(tempEntity.getRegion());
            tempMessageDTO.setAppId(tempEntity.getAppId());
            tempMessageDTO.setQueueName(tempEntity.getQueueName());
            tempMessageDTO.setSchTime(tempEntity.getSchTime());
            tempMessageDTO.setStatus(tempEntity.getStatus());
            // The table name from this account's store config travels with the DTO.
            tempMessageDTO.setMessageTable(storeDbConfig.getQueueMessageTable());
            // The entity id serves as both the DTO id and the task id, and DispatchDataStream puts
            // the task id into the fail id set.
            DispatchTaskDTO<PigeonMessageDTO> tempTaskDTO = new DispatchTaskDTO<>(tempMessageDTO, tempEntity.getId());
            tempTaskDTO.setRegion(tempEntity.getRegion());
            tempTaskDTO.setQueueName(tempEntity.getQueueName());
            tempTaskDTO.setAppId(tempEntity.getAppId());
            taskDTOList.add(tempTaskDTO);
        }
        // An empty scan makes no dispatch call.
        if (!taskDTOList.isEmpty()) {
            dispatchDataStream.dispatch(taskDTOList);
        }
    }

    @Override
    public synchronized void cancel() {
        cancelled = true;
        // A cancel before init leaves account null; only the flag is set, and a later run still
        // returns at once.
        if (account != null) {
            PigeonSchService.getPigeonSchService(bizType).stopSchByAccountId(account.getAccountId());
        }
    }
}
