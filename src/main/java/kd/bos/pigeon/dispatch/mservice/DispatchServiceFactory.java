/*
 * Keeps one DispatchService, one task queue and one started TaskHandlerThread per business type.
 * All three are created together on the first lookup and never removed. The same queue instance is
 * shared by the service that fills it and the thread that drains it.
 */
package kd.bos.pigeon.dispatch.mservice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DispatchServiceFactory {

    /**
     * Capacity of each business type's HashQueue; put blocks once this many tasks are waiting.
     */
    private static final int QUEUE_MAX = 10000;

    private static final Map<String, DispatchService> BIZTYPE_DISPATCHSERVICE_MAP = new ConcurrentHashMap<>();

    private static final Map<String, HashQueue<String, DispatchTaskDTOWrapper>> BIZTYPE_TASKQUEUE_MAP = new ConcurrentHashMap<>();

    private static final Map<String, TaskHandlerThread> BIZTYPE_THREAD_MAP = new ConcurrentHashMap<>();

    public static DispatchService getDispatchService(String bizType) {
        return BIZTYPE_DISPATCHSERVICE_MAP.computeIfAbsent(bizType, k -> {
            HashQueue<String, DispatchTaskDTOWrapper> taskQueue = BIZTYPE_TASKQUEUE_MAP.computeIfAbsent(bizType, key -> new HashQueue<>(QUEUE_MAX));
            BIZTYPE_THREAD_MAP.computeIfAbsent(bizType, key -> {
                TaskHandlerThread tempThread = new TaskHandlerThread(bizType, taskQueue);
                tempThread.start();
                return tempThread;
            });
            return new DispatchService(bizType, taskQueue);
        });
    }

    public static int getTaskQueueSize(String bizType) {
        // An unknown business type reports 0 and creates nothing.
        if (BIZTYPE_TASKQUEUE_MAP.containsKey(bizType)) {
            return BIZTYPE_TASKQUEUE_MAP.get(bizType).size();
        }
        return 0;
    }

    public static int getActiveThreadCount(String bizType) {
        if (BIZTYPE_THREAD_MAP.containsKey(bizType)) {
            return BIZTYPE_THREAD_MAP.get(bizType).getActiveThreadCount();
        }
        return 0;
    }

}
