package kd.bos.threads;

import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the platform's thread pools, over java.util.concurrent; all threads are daemons.
 */
public class ThreadPools {

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool(Executors.newFixedThreadPool(size, threadFactory(name)));
    }

    /**
     * Grows from core to max threads; a task past max runs on the caller's thread.
     */
    public static ThreadPool newCachedThreadPool(String name, int core, int max) {
        return new ThreadPool(new ThreadPoolExecutor(core, max, 60, TimeUnit.SECONDS, new SynchronousQueue<>(),
                threadFactory(name), new ThreadPoolExecutor.CallerRunsPolicy()));
    }

    public static void executeOnce(String name, Runnable runnable) {
        threadFactory(name).newThread(runnable).start();
    }

    public static ThreadFactory threadFactory(String name) {
        AtomicInteger count = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, name + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }
}
