/*
 * Filter at order 21 in every bizType's chain that forwards each task unchanged to the next
 * filter.
 */
package kd.bos.pigeon.dispatch.tranformation.filter;

import kd.bos.pigeon.dispatch.support.DispatchOrderActivate;
import kd.bos.pigeon.dispatch.support.DispatchTaskResultVO;
import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;

@DispatchOrderActivate(order = 21)
public class DispatchMonitorFilter implements DispatchFilter {

    public static final String NAME = "monitor";

    @Override
    public void doFilter(DispatchFilterChain filterChain, DispatchTaskDTO<?> dispatchTaskDTO, DispatchTaskResultVO<?> dispatchTaskResultVO) {
        // Nothing is recorded here; the task and its result pass through as they are.
        filterChain.doFilter(dispatchTaskDTO, dispatchTaskResultVO);
    }
}
