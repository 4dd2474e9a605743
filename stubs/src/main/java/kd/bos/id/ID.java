package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the platform's id service: unique increasing longs in this JVM.
 */
public class ID {

    private static final AtomicLong next = new AtomicLong(System.currentTimeMillis() * 1000);

    public static long genLongId() {
        return next.incrementAndGet();
    }
}
