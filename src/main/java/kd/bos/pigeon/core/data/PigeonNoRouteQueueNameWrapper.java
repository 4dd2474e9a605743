/*
 * Serializable key for a queue name that has no route, tagged with a business type and app.
 * Equality and hashing use only appId and queueRealName. Two wrappers that differ only in bizType
 * therefore count as one entry in a set or map key.
 */
package kd.bos.pigeon.core.data;

import java.io.Serializable;
import java.util.Objects;

public class PigeonNoRouteQueueNameWrapper implements Serializable {
    private String bizType;
    private String appId;
    private String queueRealName;

    public PigeonNoRouteQueueNameWrapper(String bizType, String appId, String queueRealName) {
        this.bizType = bizType;
        this.appId = appId;
        this.queueRealName = queueRealName;
    }

    public String getBizType() {
        return bizType;
    }

    public String getAppId() {
        return appId;
    }

    public String getQueueRealName() {
        return queueRealName;
    }

    @Override
    public String toString() {
        return "PigeonNoRouteQueueNameWrapper{" +
                "appId='" + appId + '\'' +
                ", queueRealName='" + queueRealName + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means an instance of a subclass never equals an instance of this
        // class.
        if (o == null || getClass() != o.getClass()) return false;
        PigeonNoRouteQueueNameWrapper that = (PigeonNoRouteQueueNameWrapper) o;
        return Objects.equals(appId, that.appId) &&
                Objects.equals(queueRealName, that.queueRealName);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields that equals compares, so equal wrappers always share a
        // hash code.
        return Objects.hash(appId, queueRealName);
    }
}
