/*
 * Mutable record of one queue definition, matching one row of the queue table, with fluent setters
 * that return this so calls can be chained. Fields take Java defaults except sequential, which
 * starts false, and consumer concurrency, which starts at 1; QueueEntityHelper binds every field
 * on insert and fills every field on query.
 */
package kd.bos.pigeon.core.store.db.entity;

import java.util.Date;

/**
 * Queue object
 */
public class QueueEntity {
    // 表ID
    private long id;
    // 虚拟主机
    private String vhost;
    // 缩略名
    private String name;
    // 真实名（队列名）
    private String realName;
    // Region
    private String region;
    // 应用ID
    private String appId;
    // 是否消息保序
    private boolean sequential = false;
    // 创建时间
    private Date createTime;
    // 更新时间
    private Date updateTime;
    //ConsumerFactory实现类
    private String consumerClass;
    /**
     * Number of concurrent consumers; it starts at 1 for entities built in code, while rows read
     * back carry whatever the column holds, and that column defaults to 0.
     */
    private int consumerConcurrency = 1;

    public QueueEntity setId(long id) {
        this.id = id;
        return this;
    }

    public QueueEntity setVhost(String vhost) {
        this.vhost = vhost;
        return this;
    }

    public QueueEntity setName(String name) {
        this.name = name;
        return this;
    }

    public QueueEntity setRealName(String realName) {
        this.realName = realName;
        return this;
    }

    public QueueEntity setRegion(String region) {
        this.region = region;
        return this;
    }

    public QueueEntity setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    /**
     * The helper binds this boolean into a CHAR(1) column and reads it back with getBoolean.
     */
    public QueueEntity setSequential(boolean sequential) {
        this.sequential = sequential;
        return this;
    }

    public QueueEntity setCreateTime(Date createTime) {
        this.createTime = createTime;
        return this;
    }

    public QueueEntity setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
        return this;
    }

    public QueueEntity setConsumerClass(String consumerClass) {
        this.consumerClass = consumerClass;
        return this;
    }

    public QueueEntity setConsumerConcurrency(int consumerConcurrency) {
        this.consumerConcurrency = consumerConcurrency;
        return this;
    }

    public long getId() {
        return id;
    }

    public String getVhost() {
        return vhost;
    }

    public String getName() {
        return name;
    }

    public String getRealName() {
        return realName;
    }

    public String getRegion() {
        return region;
    }

    public String getAppId() {
        return appId;
    }

    public boolean isSequential() {
        return sequential;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public String getConsumerClass() {
        return consumerClass;
    }

    /**
     * Widens the int field to long, so the helper's insert and update parameters receive a Long
     * rather than an Integer.
     */
    public long getConsumerConcurrency() {
        return consumerConcurrency;
    }

    @Override
    public String toString() {
        // Leaves out id and both timestamps, so two entities that differ only in those print the
        // same.
        return "QueueEntity{" +
                "vhost='" + vhost + '\'' +
                ", name='" + name + '\'' +
                ", realName='" + realName + '\'' +
                ", region='" + region + '\'' +
                ", appId='" + appId + '\'' +
                ", sequential=" + sequential +
                ", consumerClass='" + consumerClass + '\'' +
                ", consumerConcurrency=" + consumerConcurrency +
                '}';
    }
}
