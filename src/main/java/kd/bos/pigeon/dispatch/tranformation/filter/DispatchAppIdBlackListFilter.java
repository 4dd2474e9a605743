/*
 * Filter at order 11 that stops tasks whose app id is in a static set and passes the rest on.
 */
package kd.bos.pigeon.dispatch.tranformation.filter;

import java.util.HashSet;
import java.util.Set;

import kd.bos.pigeon.dispatch.support.DispatchOrderActivate;
import kd.bos.pigeon.dispatch.support.DispatchTaskResultVO;
import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;

@DispatchOrderActivate(order = 11)
public class DispatchAppIdBlackListFilter implements DispatchFilter {

    public static final String NAME = "appId";
    private static final Set<String> appIdBlackSet = new HashSet<>();

    @Override
    public void doFilter(DispatchFilterChain filterChain, DispatchTaskDTO<?> dispatchTaskDTO, DispatchTaskResultVO<?> dispatchTaskResultVO) {
        String appId = dispatchTaskDTO.getAppId();
        // A null app id matches only if null was put in the set.
        if (appIdBlackSet.contains(appId)) {
            // Not calling the chain here ends it, so no later filter runs for this task.
            dispatchTaskResultVO.getFilterResultVO().setSuccess(false);
            dispatchTaskResultVO.getFilterResultVO().setMsg("DispatchAppIdBlackListFilter#doFilter");
        } else {
            filterChain.doFilter(dispatchTaskDTO, dispatchTaskResultVO);
        }

    }
}
