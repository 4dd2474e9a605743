/*
 * Carries the outcome of one dispatch call back to the caller: which of the caller's task indices
 * were taken or rejected, why each rejection happened, how full the business type's task queue is
 * afterwards, and whether the caller's count of consumer queues agrees with this node's.
 * DispatchService fills it in. A field keeps its default (false, 0 or null) when the call fails
 * before setting it.
 */
package kd.bos.pigeon.dispatch.mservice;

import java.io.Serializable;
import java.util.List;

import kd.bos.pigeon.dispatch.support.DispatchTaskResultVO.DispatchTaskFailTranformation;

public class DispatchMServiceResponse implements Serializable {

    public DispatchMServiceResponse() {
    }

    private boolean isAllReceive;

    private int taskQueueSize;

    private List<Integer> receivedIndexList;

    /**
     * Parallel to rejectReasonList: the reason at position i belongs to the index at position i.
     * Both stay null when every task is admitted and the store update succeeds.
     */
    private List<Integer> rejectIndexList;

    private List<DispatchTaskFailTranformation> rejectReasonList;

    private boolean isCacheQueueSizeMatch;

    public boolean isAllReceive() {
        return isAllReceive;
    }

    public void setAllReceive(boolean allReceive) {
        isAllReceive = allReceive;
    }

    public int getTaskQueueSize() {
        return taskQueueSize;
    }

    public void setTaskQueueSize(int taskQueueSize) {
        this.taskQueueSize = taskQueueSize;
    }

    public List<Integer> getReceivedIndexList() {
        return receivedIndexList;
    }

    public void setReceivedIndexList(List<Integer> receivedIndexList) {
        this.receivedIndexList = receivedIndexList;
    }

    public List<Integer> getRejectIndexList() {
        return rejectIndexList;
    }

    public void setRejectIndexList(List<Integer> rejectIndexList) {
        this.rejectIndexList = rejectIndexList;
    }

    public List<DispatchTaskFailTranformation> getRejectReasonList() {
        return rejectReasonList;
    }

    public void setRejectReasonList(List<DispatchTaskFailTranformation> rejectReasonList) {
        this.rejectReasonList = rejectReasonList;
    }

    public boolean isCacheQueueSizeMatch() {
        return isCacheQueueSizeMatch;
    }

    public void setCacheQueueSizeMatch(boolean cacheQueueSizeMatch) {
        isCacheQueueSizeMatch = cacheQueueSizeMatch;
    }

    @Override
    public String toString() {
        // Prints only the all-received flag, labelled isReceive, and the queue size; the index and
        // reason lists are left out.
        return "DispatchMServiceResponse{" +
                "isReceive=" + isAllReceive +
                ", taskQueueSize=" + taskQueueSize +
                '}';
    }
}
