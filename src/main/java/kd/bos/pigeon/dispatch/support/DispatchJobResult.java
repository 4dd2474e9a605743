/*
 * Result holder for one batch of dispatch tasks: the input list, a job-level outcome and message,
 * per-task results, and the tasks and ids that failed.
 */
package kd.bos.pigeon.dispatch.support;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;

public class DispatchJobResult<T> {

    private DispatchJobResultType jobResultType;
    private String msg;
    private List<DispatchTaskDTO<T>> dataList;
    private List<DispatchTaskResultVO<T>> resultList;
    private List<DispatchTaskDTO<T>> failList;
    private Set<Long> failIdSet;

    /**
     * Sizes the three collections to the batch, and they start empty. A null dataList throws
     * NullPointerException here.
     */
    public DispatchJobResult(List<DispatchTaskDTO<T>> dataList) {
        this.dataList = dataList;
        this.resultList = new ArrayList<>(dataList.size());
        this.failList = new ArrayList<>(dataList.size());
        this.failIdSet = new HashSet<>(dataList.size());
    }

    public DispatchJobResultType getJobResultType() {
        return jobResultType;
    }

    public void setJobResultType(DispatchJobResultType jobResultType) {
        this.jobResultType = jobResultType;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public List<DispatchTaskDTO<T>> getDataList() {
        return dataList;
    }

    public List<DispatchTaskResultVO<T>> getResultList() {
        return resultList;
    }

    public List<DispatchTaskDTO<T>> getFailList() {
        return failList;
    }

    /**
     * Replaces the list built in the constructor, so later getResultList calls return the new one.
     */
    public void setResultList(List<DispatchTaskResultVO<T>> resultList) {
        this.resultList = resultList;
    }

    public Set<Long> getFailIdSet() {
        return failIdSet;
    }
}
