package kd.bos.pigeon.core.support;

/**
 * Status of a stored message; getDesc() is the value kept in the fstatus column.
 */
public enum MessageStatus {

    // 待派发
    READY("READY"),
    // 消费失败后待重新派发
    RETRY("RETRY"),
    // 已被消费节点接收
    RECEIVED("RECEIVED");

    private final String desc;

    MessageStatus(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
