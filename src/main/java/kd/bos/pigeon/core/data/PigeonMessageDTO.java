/*
 * Mutable serializable bean describing one stored message: its id, region, app, queue, scheduled
 * time, status and the name of the table holding it. Every field has a plain getter and setter
 * with no checks.
 */
package kd.bos.pigeon.core.data;

import java.io.Serializable;
import java.util.Date;

public class PigeonMessageDTO implements Serializable {
    /**
     * This is a primitive, so it reads 0 until setId is called, while the reference fields default
     * to null.
     */
    protected long id;
    protected String region;
    protected String appId;
    protected String queueName;
    /**
     * The Date is kept as the caller's instance, so later changes to that object show up here.
     */
    protected Date schTime;
    protected String status;
    protected String messageTable;

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Date getSchTime() {
        return schTime;
    }

    public void setSchTime(Date schTime) {
        this.schTime = schTime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessageTable() {
        return messageTable;
    }

    public void setMessageTable(String messageTable) {
        this.messageTable = messageTable;
    }

    @Override
    public String toString() {
        // region is left out of this text, so two DTOs that differ only in region print the same.
        return "PigeonMessageDTO{" +
                "id=" + id +
                ", appId='" + appId + '\'' +
                ", queueName='" + queueName + '\'' +
                ", schTime=" + schTime +
                ", status='" + status + '\'' +
                ", messageTable='" + messageTable + '\'' +
                '}';
    }
}
