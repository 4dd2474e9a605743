/*
 * One link of the filter chain, called with the chain, the task and its result.
 */
package kd.bos.pigeon.dispatch.tranformation.filter;

import kd.bos.pigeon.dispatch.support.DispatchTaskResultVO;
import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;

/**
 * 过滤器
 */
public interface DispatchFilter {

    /**
     * To continue, call filterChain.doFilter. Returning without it ends the chain.
     */
    void doFilter(DispatchFilterChain filterChain, DispatchTaskDTO<?> dispatchTaskDTO, DispatchTaskResultVO<?> dispatchTaskResultVO);


}
