/*
 * Keeps one running source per account for a single bizType and reconciles that set against each
 * account list it is given. execute compares the incoming account ids with the map of live
 * sources. Sources of accounts that are no longer in the list are cancelled. For each new account,
 * a source is built from the configured class, recorded in the map, then initialised and run on a
 * pool thread with a stream bound to this environment. stop cancels every source and empties the
 * map. execute, stop and the failure cleanup all lock this instance, since pool threads touch the
 * same map.
 */
package kd.bos.pigeon.dispatch.support;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.pigeon.dispatch.source.DispatchDataStream;
import kd.bos.pigeon.dispatch.source.DispatchSourceFunction;
import kd.bos.threads.ThreadPools;

public class DispatchExecutionEnvironment<T> {

    private final static Log LOGGER = LogFactory.getLog(DispatchExecutionEnvironment.class);

    private String bizType;
    private boolean localExecuteEnable = true;
    private Class<? extends DispatchSourceFunction<T>> sourceFunctionClass;
    /**
     * Account id to its live source. An id in here counts as started, so execute will not start it
     * again.
     */
    private Map<String, DispatchSourceFunction<T>> accountId2sourceMap = new HashMap<>();

    public DispatchExecutionEnvironment(String bizType) {
        this.bizType = bizType;
    }

    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    public boolean isLocalExecuteEnable() {
        return localExecuteEnable;
    }

    public void setLocalExecuteEnable(boolean localExecuteEnable) {
        this.localExecuteEnable = localExecuteEnable;
    }

    /**
     * Must be set before execute adds any account. The class needs a no-arg constructor that
     * newInstance can call.
     */
    public void setSourceFunctionClass(Class<? extends DispatchSourceFunction<T>> sourceFunctionClass) {
        this.sourceFunctionClass = sourceFunctionClass;
    }

    /**
     * Hands this environment to the manager under its bizType. If one is already registered for
     * that bizType, this one is not stored.
     */
    public void regist() {
        DispatchExecutionEnvironmentManager.registEnv(bizType, this);
    }

    public synchronized void execute(List<Account> accountList) {

        Set<String> currAccountIdSet = accountList.stream().map(Account::getAccountId).collect(Collectors.toCollection(HashSet::new));
        // A live view of the map's keys, not a copy, so after the removals below it no longer
        // holds dropped ids. Example: live {A,B} and incoming {B,C} give A cancelled, C started
        // and B left running.
        Set<String> lastAccountIdSet = accountId2sourceMap.keySet();
        //移除
        Set<String> toRemoveAccountIdSet = lastAccountIdSet.
                stream().
                filter(e -> !currAccountIdSet.contains(e)).
                collect(Collectors.toCollection(HashSet::new));
        if (toRemoveAccountIdSet.size() > 0) {
            for (String tempRemoveAccountId : toRemoveAccountIdSet) {
                // Taken out of the map before cancel, so the source is gone even if cancel throws.
                DispatchSourceFunction<T> toRemoveSource = accountId2sourceMap.remove(tempRemoveAccountId);
                try {
                    LOGGER.info("stop dispatch source,accountId:{}", tempRemoveAccountId);
                    toRemoveSource.cancel();
                } catch (Throwable t) {
                    LOGGER.error("stop dispatch source error,accountId:{}", tempRemoveAccountId);
                }
            }
        }
        //新增
        Set<String> toAddAccountIdSet = currAccountIdSet.
                stream().
                filter(e -> !lastAccountIdSet.contains(e)).
                collect(Collectors.toCollection(HashSet::new));
        if (toAddAccountIdSet.size() > 0) {
            for (String tempAddAccountId : toAddAccountIdSet) {
                try {
                    // If construction fails, the catch below logs it and nothing is put, so the
                    // next execute tries this account again.
                    DispatchSourceFunction<T> tempSourceFunction = sourceFunctionClass.getDeclaredConstructor().newInstance();
                    // Recorded before the task is queued, so a following execute sees the account
                    // as started even while init has not yet run.
                    accountId2sourceMap.put(tempAddAccountId, tempSourceFunction);
                    // init and run happen on the pool thread, so execute returns without waiting
                    // for them; the account is looked up by id there.
                    ThreadPools.executeOnce("dispatchSourceTask_" + bizType + "_" + tempAddAccountId, () -> {
                        try {
                            tempSourceFunction.init(bizType, AccountUtils.getAccountById(tempAddAccountId));
                            DispatchDataStream<T> dispatchDataStream = new DispatchDataStream<>(this);
                            tempSourceFunction.run(dispatchDataStream);
                        } catch (Exception e) {
                            LOGGER.error("DispatchSourceFunctionRunError,accountId:{}", tempAddAccountId, e);
                            // A source that failed to start is dropped, so the next execute starts
                            // this account again.
                            synchronized (this) {
                                // The two-argument remove drops the entry only while it still maps
                                // to this instance, so a source started later for the same account
                                // stays.
                                accountId2sourceMap.remove(tempAddAccountId, tempSourceFunction);
                            }
                        }
                    });
                } catch (Exception e) {
                    LOGGER.error("DispatchSourceFunctionInitError", e);
                }
            }
        }

    }

    /**
     * A cancel error is logged for its entry and does not stop the loop.
     */
    public synchronized void stop() {
        for (Map.Entry<String, DispatchSourceFunction<T>> tempEntry : accountId2sourceMap.entrySet()) {
            try {
                String tempAccountId = tempEntry.getKey();
                // Logged by id, so an account that no longer exists is still cancelled.
                LOGGER.info("stop dispatch job,accountId:{}", tempAccountId);
                tempEntry.getValue().cancel();
            } catch (Throwable t) {
                LOGGER.error("DispatchSourceFunctionStopError", t);
            }
        }
        // Emptied after cancelling, so the next execute treats every account as new and starts it
        // again.
        accountId2sourceMap.clear();
    }
}
