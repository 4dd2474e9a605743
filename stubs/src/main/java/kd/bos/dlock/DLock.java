package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Stand-in for the platform's distributed lock: a named lock within this JVM.
 */
public class DLock {

    private static final Map<String, ReentrantLock> locks = new ConcurrentHashMap<>();

    private final ReentrantLock lock;

    private DLock(ReentrantLock lock) {
        this.lock = lock;
    }

    public static DLock create(String name) {
        return new DLock(locks.computeIfAbsent(name, k -> new ReentrantLock()));
    }

    public boolean tryLock() {
        return lock.tryLock();
    }

    public boolean tryLock(long timeoutMillis) throws InterruptedException {
        return lock.tryLock(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Does nothing when this thread does not hold the lock.
     */
    public void unlock() {
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }
}
