/*
 * Mutable record of one queued message: routing fields, payload bytes, consume status, re-consume
 * and schedule times, with chainable setters. appId and instanceId start as empty strings rather
 * than null; setAppId keeps that by ignoring null, while setInstanceId stores whatever it is
 * given.
 */
package kd.bos.pigeon.core.store.db.entity;

import java.util.Date;

/**
 * 队列消息实体
 */
public class QueueMessageEntity {
    // 表ID
    private long id;
    // 虚拟主机
    private String vhost;
    // 队列名
    private String queueName;
    // 所属Region
    private String region;
    // 应用ID
    private String appId = "";
    // instanceId 用于同一个队列的微服务节点,一个节点生产消息,一个节点消费消息
    private String instanceId = "";
    // 消息数据
    private byte[] msgData;
    // 消息消费状态
    private String status;
    // 再消费时间戳
    private int reConsumeTime;
    // 创建时间
    private Date createTime;
    // 更新时间
    private Date updateTime;
    // 消息定时执行时间
    private Date schTime;

    public QueueMessageEntity setId(long id) {
        this.id = id;
        return this;
    }

    public String getVhost() {
        return vhost;
    }

    public QueueMessageEntity setVhost(String vhost) {
        this.vhost = vhost;
        return this;
    }

    public String getInstanceId() {
        return instanceId;
    }

    /**
     * Unlike setAppId, a null here is stored as given and replaces the empty-string default.
     */
    public QueueMessageEntity setInstanceId(String instanceId) {
        this.instanceId = instanceId;
        return this;
    }

    public QueueMessageEntity setQueueName(String queueName) {
        this.queueName = queueName;
        return this;
    }

    public QueueMessageEntity setRegion(String region) {
        this.region = region;
        return this;
    }

    public QueueMessageEntity setAppId(String appId) {
        // A null appId leaves the previous value in place, so an entity built with no app still
        // carries an empty string instead of null.
        if (appId != null)
            this.appId = appId;
        return this;
    }

    /**
     * Stores the caller's array itself without copying, and getMsgData hands back that same array,
     * so later changes through either reference show in the entity.
     */
    public QueueMessageEntity setMsgData(byte[] msgData) {
        this.msgData = msgData;
        return this;
    }

    public QueueMessageEntity setStatus(String status) {
        this.status = status;
        return this;
    }

    public QueueMessageEntity setReConsumeTime(int reConsumeTime) {
        this.reConsumeTime = reConsumeTime;
        return this;
    }

    /**
     * Date values are kept by reference as well, so mutating a passed Date afterwards changes the
     * entity.
     */
    public QueueMessageEntity setCreateTime(Date createTime) {
        this.createTime = createTime;
        return this;
    }

    public QueueMessageEntity setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
        return this;
    }

    public QueueMessageEntity setSchTime(Date schTime) {
        this.schTime = schTime;
        return this;
    }

    public long getId() {
        return id;
    }

    public String getQueueName() {
        return queueName;
    }

    public String getRegion() {
        return region;
    }

    public String getAppId() {
        return appId;
    }

    public byte[] getMsgData() {
        return msgData;
    }

    public String getStatus() {
        return status;
    }

    public int getReConsumeTime() {
        return reConsumeTime;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public Date getSchTime() {
        return schTime;
    }
}
