/*
 * Plain mutable bean for one row of a per-queue, per-status message count; the count is 0 and the
 * strings null until set.
 */
package kd.bos.pigeon.core.store.db.statistics;

/**
 * Number of messages of one queue in one status.
 */
public class QueueMessageStatistics {

    private int countSize;
    private String queueName;
    private String status;

    public int getCountSize() {
        return countSize;
    }

    public void setCountSize(int countSize) {
        this.countSize = countSize;
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
