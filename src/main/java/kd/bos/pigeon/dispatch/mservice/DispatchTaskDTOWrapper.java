/*
 * Pairs a dispatched task with the tenant and account taken from the dispatching request, so the
 * handler thread can rebuild that context before running the task or returning it.
 */
package kd.bos.pigeon.dispatch.mservice;

import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;

class DispatchTaskDTOWrapper {

    private String tenantId;

    private String accountId;

    private DispatchTaskDTO<?> taskDTO;

    public DispatchTaskDTOWrapper(String tenantId, String accountId, DispatchTaskDTO<?> taskDTO) {
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.taskDTO = taskDTO;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public DispatchTaskDTO<?> getTaskDTO() {
        return taskDTO;
    }
}
