/*
 * Bounded blocking queue split into eight FIFO shards chosen by key hash, with one lock guarding
 * all of them. Producers add through put, offer or addFirst. take removes from the shards in turn,
 * so a key that floods one shard does not hold back keys in the others. count tracks items across
 * all shards and drives the notEmpty and notFull conditions.
 */
package kd.bos.pigeon.dispatch.mservice;

import com.google.common.base.Predicate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

class HashQueue<K, V> {

    final ReentrantLock lock;
    private final List<List<V>> q;
    private final Condition notEmpty;
    private final Condition notFull;
    private static final int SHARD_SIZE = 8;
    private final int capacity;
    private final AtomicInteger count = new AtomicInteger();
    /**
     * Shard the next take starts looking in; after each removal it moves one past the shard just
     * served.
     */
    private volatile int takeShard = 0;

    public HashQueue(int capacity) {
        if (capacity <= 0)
            throw new IllegalArgumentException();
        this.capacity = capacity;
        q = new ArrayList<>(SHARD_SIZE);
        for (int i = 0; i < SHARD_SIZE; i++) {
            q.add(new LinkedList<>());
        }
        lock = new ReentrantLock(false);
        notEmpty = lock.newCondition();
        notFull =  lock.newCondition();
    }

    private int findTargetShard(K k) {
        // The remainder lies between -7 and 7, so abs gives 0 to 7. For example, a hash of -13
        // gives -5 and then shard 5.
        return Math.abs(k.hashCode() % SHARD_SIZE);
    }

    public boolean offer(K k, V e) {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            // Returns false at once instead of waiting when the queue is full.
            if (count.get() == capacity)
                return false;
            enqueue(k, e);
            return true;
        } finally {
            lock.unlock();
        }
    }

    public void put(K k, V e) throws InterruptedException {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            while (count.get() >= capacity)
                notFull.await();
            enqueue(k, e);
        } finally {
            lock.unlock();
        }
    }

    private void enqueue(K k, V e) {
        int target = findTargetShard(k);
        q.get(target).add(e);
        count.incrementAndGet();
        notEmpty.signal();
    }

    /**
     * Puts the item at the head of its shard without checking capacity, so count can go above
     * capacity; put's >= test keeps it waiting in that case.
     */
    public void addFirst(K k, V e) {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            int target = findTargetShard(k);
            q.get(target).add(0, e);
            count.incrementAndGet();
            notEmpty.signal();
        } finally {
            lock.unlock();
        }
    }

    public V take() throws InterruptedException {
        final ReentrantLock lock = this.lock;
        lock.lockInterruptibly();
        try {
            while (count.get() == 0)
                notEmpty.await();
            return dequeue();
        } finally {
            lock.unlock();
        }
    }

    private V dequeue() {
        int takeShard = this.takeShard;
        // Scans at most one full round from takeShard for a non-empty shard. Callers hold the lock
        // and have already seen count above zero.
        while (q.get(takeShard).isEmpty()) {
            if (++takeShard >= SHARD_SIZE)
                takeShard = 0;
            if (takeShard == this.takeShard)
                break;
        }
        if (q.get(takeShard).isEmpty()) {
            return null;
        }
        V x = q.get(takeShard).remove(0);
        // Example: a removal from shard 7 makes shard 0 the next starting point.
        if (++takeShard >= SHARD_SIZE)
            takeShard = 0;
        this.takeShard = takeShard;
        count.decrementAndGet();
        notFull.signal();
        return x;
    }

    public int size() {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            return count.get();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Entries that fail the filter are lifted out and put back at the head of the key's shard in
     * their original order, so the matching entries end up behind them. Other shards are
     * untouched.
     */
    public void moveMatchToEnd(K k, Predicate<V> filter) {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            int target = findTargetShard(k);
            List<V> list = q.get(target);
            List<V> unMatchList = new ArrayList<>();
            Iterator<V> each = list.iterator();
            while (each.hasNext()) {
                V v = each.next();
                if (!filter.test(v)) {
                    unMatchList.add(v);
                    each.remove();
                }
            }
            if (!unMatchList.isEmpty()) {
                list.addAll(0, unMatchList);
            }
        } finally {
            lock.unlock();
        }
    }
}
