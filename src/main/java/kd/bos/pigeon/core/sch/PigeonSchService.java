/*
 * Keeps a static registry of schedulers keyed by bizType, each with one thread, so the scan tasks
 * of all accounts of one bizType run one after another, never at once. Each scheduler tracks one
 * future per account id. startSch schedules the new task before cancelling the old one.
 * stopSchByAccountId cancels without interrupting a run already in progress.
 */
package kd.bos.pigeon.core.sch;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;

/**
 * One scheduler per bizType, running the scan task of each account at a fixed delay.
 */
public class PigeonSchService {

    private static final Log LOGGER = LogFactory.getLog(PigeonSchService.class);

    private static final Map<String, PigeonSchService> bizType2schServiceMap = new ConcurrentHashMap<>();

    private final ScheduledExecutorService scheduler;

    private final Map<String, ScheduledFuture<?>> accountId2futureMap = new ConcurrentHashMap<>();

    private PigeonSchService(String bizType) {
        this.scheduler = Executors.newSingleThreadScheduledExecutor(ThreadPools.threadFactory("PigeonSch_" + bizType + "_"));
    }

    public static PigeonSchService getPigeonSchService(String bizType) {
        // computeIfAbsent on a ConcurrentHashMap creates at most one scheduler per bizType, even
        // when callers race.
        return bizType2schServiceMap.computeIfAbsent(bizType, PigeonSchService::new);
    }

    public static Collection<PigeonSchService> getAllPigeonSchService() {
        return bizType2schServiceMap.values();
    }

    /**
     * Replaces the account's scan task. A failing run is logged and the next one still runs.
     */
    public void startSch(String accountId, Runnable scanTask, long intervalMillis) {
        // The initial delay is 0, so the first scan runs as soon as the thread is free. Catching
        // Throwable matters because scheduleWithFixedDelay suppresses every later run once a run
        // throws.
        ScheduledFuture<?> future = scheduler.scheduleWithFixedDelay(() -> {
            try {
                scanTask.run();
            } catch (Throwable t) {
                LOGGER.error("pigeonSchError,accountId={}", accountId, t);
            }
        }, 0, intervalMillis, TimeUnit.MILLISECONDS);
        // put hands back the previous future. It is cancelled with false, so a scan already
        // running finishes rather than being interrupted.
        ScheduledFuture<?> lastFuture = accountId2futureMap.put(accountId, future);
        if (lastFuture != null) {
            lastFuture.cancel(false);
        }
    }

    public void stopSchByAccountId(String accountId) {
        ScheduledFuture<?> future = accountId2futureMap.remove(accountId);
        if (future != null) {
            future.cancel(false);
        }
    }
}
