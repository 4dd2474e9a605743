package kd.bos.pigeon.dispatch.support;

/**
 * Outcome of a dispatched batch.
 */
public enum DispatchJobResultType {
    // 全部派发成功
    SUCCESS,
    // 部分派发失败
    PART_FAIL,
    // 全部派发失败
    FAIL
}
