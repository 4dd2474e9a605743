/*
 * Immutable serializable holder for one broadcast payload, the app it targets and its add time; a
 * null appId is stored as "_ALL".
 */
package kd.bos.pigeon.core.data;

import java.io.Serializable;

public class PigeonBroadcastMessageDTO implements Serializable {

    private String appId;

    /**
     * The array is stored and returned as the same reference, never copied.
     */
    private byte[] message;

    private long addTime;

    public PigeonBroadcastMessageDTO(String appId, byte[] message, long addTime) {
        if (appId == null) {
            this.appId = "_ALL";
        } else {
            this.appId = appId;
        }
        this.message = message;
        this.addTime = addTime;
    }

    public String getAppId() {
        return appId;
    }

    public byte[] getMessage() {
        return message;
    }

    public long getAddTime() {
        return addTime;
    }
}
