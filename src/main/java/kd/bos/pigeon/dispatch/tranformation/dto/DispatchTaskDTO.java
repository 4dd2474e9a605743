/*
 * Serializable wrapper that carries a payload of type T with routing data: an id, a region, a
 * queue name and an app id.
 */
package kd.bos.pigeon.dispatch.tranformation.dto;

import java.io.Serializable;

/**
 * 派单任务DTO
 */
public class DispatchTaskDTO<T> implements Serializable {

    private T t;
    private long id;
    private String region;
    private String queueName;
    private String appId;

    public DispatchTaskDTO() {
    }

    /**
     * Sets only the payload and id, so appId stays null.
     */
    public DispatchTaskDTO(T t, long id) {
        this.t = t;
        this.id = id;
    }

    /**
     * Sets only the payload and appId, so id stays 0.
     */
    public DispatchTaskDTO(T t, String appId) {
        this.t = t;
        this.appId = appId;
    }

    public long getId() {
        return id;
    }


    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public T getT() {
        return t;
    }

    @Override
    public String toString() {
        // The payload t is left out of the text.
        return "DispatchTaskDTO{" +
                "id=" + id +
                ", region='" + region + '\'' +
                ", queueName='" + queueName + '\'' +
                ", appId='" + appId + '\'' +
                '}';
    }
}
