/*
 * Mutable serializable result of looking up a queue name: whether it was found, the full routed
 * name and its sequential flag.
 */
package kd.bos.pigeon.core.data;

import java.io.Serializable;

public class PigeonSequentialDTO implements Serializable {

    // 解决注册队列名时，队列是否已存在的标记。
    private boolean isFind = false;

    //全路由队列名，记录注册队列名，或者订阅非路由队列的情况。
    private String queueRealName;

    /**
     * This is a boxed Boolean, so null means the flag was never set, which is not the same as
     * false.
     */
    private Boolean sequential;

    public boolean isFind() {
        return isFind;
    }

    public void setFind(boolean find) {
        isFind = find;
    }

    public String getQueueRealName() {
        return queueRealName;
    }

    public void setQueueRealName(String queueRealName) {
        this.queueRealName = queueRealName;
    }

    public Boolean getSequential() {
        return sequential;
    }

    public void setSequential(Boolean sequential) {
        this.sequential = sequential;
    }
}
