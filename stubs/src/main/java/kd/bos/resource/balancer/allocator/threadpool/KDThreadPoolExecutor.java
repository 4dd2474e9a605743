package kd.bos.resource.balancer.allocator.threadpool;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kd.bos.exception.KDException;
import kd.bos.resource.balancer.ResourceBalanceErrorCode;
import kd.bos.threads.ThreadPools;

/**
 * Stand-in for the resource balancer's pool: up to max threads; a task past that is refused with
 * KDException(rejectedException).
 */
public class KDThreadPoolExecutor {

    private final ThreadPoolExecutor executor;

    public KDThreadPoolExecutor(String name, int core, int max) {
        this.executor = new ThreadPoolExecutor(core, max, 60, TimeUnit.SECONDS, new SynchronousQueue<>(), ThreadPools.threadFactory(name));
    }

    public void execute(Runnable runnable) {
        try {
            executor.execute(runnable);
        } catch (RejectedExecutionException e) {
            throw new KDException(e, ResourceBalanceErrorCode.rejectedException, "thread pool is full");
        }
    }
}
