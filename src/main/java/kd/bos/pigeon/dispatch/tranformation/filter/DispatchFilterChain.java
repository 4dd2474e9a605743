package kd.bos.pigeon.dispatch.tranformation.filter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;

import kd.bos.pigeon.dispatch.support.DispatchOrderActivate;
import kd.bos.pigeon.dispatch.support.DispatchTaskResultVO;
import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;

/**
 * Runs an ordered list of filters in turn, and each filter decides whether to hand the task to the
 * next. The Builder reads annotated filters once via ServiceLoader, sorts them by order and groups
 * them per bizType, copying common filters into every group. build then copies one group into a
 * fresh chain. The chain keeps its position as state, so a chain instance serves one pass over one
 * task.
 */
public class DispatchFilterChain {

    private List<DispatchFilter> filterList = new ArrayList<>();
    private int size;
    /**
     * Index of the next filter. It only grows, so an exhausted chain does nothing on later calls.
     */
    private int pos;

    public void addFilter(DispatchFilter filter) {
        filterList.add(filter);
        size = filterList.size();
    }


    public void doFilter(DispatchTaskDTO<?> dispatchTaskDTO, DispatchTaskResultVO<?> dispatchTaskResultVO) {
        if (pos < size) {
            // Incremented before the call, so the called filter's own call to doFilter reaches the
            // following filter.
            DispatchFilter filter = filterList.get(pos++);
            filter.doFilter(this, dispatchTaskDTO, dispatchTaskResultVO);
        }
    }


    public static class Builder {

        /**
         * Filled once in the static block. Keys are "pigeon" plus each non-common bizType seen.
         */
        private static final Map<String, List<DispatchFilter>> bizType2filterListMap = new HashMap<>();

        //默认链路
        static {
            List<DispatchFilter> filterList = new ArrayList<>();
            for (DispatchFilter tempDispatchFilter : ServiceLoader.load(DispatchFilter.class)) {
                DispatchOrderActivate tempDispatchOrderActivate = tempDispatchFilter.getClass().getDeclaredAnnotation(DispatchOrderActivate.class);
                // Loaded filters without the annotation are skipped.
                if (tempDispatchOrderActivate != null) {
                    filterList.add(tempDispatchFilter);
                }
            }
            Set<String> bizTypeSet = new HashSet<>();
            bizTypeSet.add("pigeon");
            // The key function also records each non-common bizType it reads. List.sort is stable,
            // so filters with equal order keep their load order.
            filterList.sort(Comparator.comparingInt((c) -> {
                DispatchOrderActivate tempDispatchOrderActivate = c.getClass().getDeclaredAnnotation(DispatchOrderActivate.class);
                if (!tempDispatchOrderActivate.bizType().equals("common")) {
                    bizTypeSet.add(tempDispatchOrderActivate.bizType());
                }
                return tempDispatchOrderActivate.order();
            }));
            for (String tempBizType : bizTypeSet) {
                bizType2filterListMap.computeIfAbsent(tempBizType, (key) -> new ArrayList<>());
            }
            for (DispatchFilter tempOrderDispatchFilter : filterList) {
                DispatchOrderActivate tempDispatchOrderActivate = tempOrderDispatchFilter.getClass().getDeclaredAnnotation(DispatchOrderActivate.class);
                String bizType = tempDispatchOrderActivate.bizType();
                // Example: the appId filter (11) and the monitor filter (21), both common, give
                // the pigeon list [appId, monitor].
                if (bizType.equals("common")) {
                    for (String tempBizType : bizTypeSet) {
                        bizType2filterListMap.get(tempBizType).add(tempOrderDispatchFilter);
                    }
                } else {
                    bizType2filterListMap.get(bizType).add(tempOrderDispatchFilter);
                }
            }
        }

        public DispatchFilterChain build(String bizType) {
            DispatchFilterChain dispatchFilterChain = new DispatchFilterChain();
            List<DispatchFilter> filterList = bizType2filterListMap.get(bizType);
            // An unknown bizType falls back to the pigeon list.
            if (filterList == null) {
                filterList = bizType2filterListMap.get("pigeon");
            }
            for (DispatchFilter tempFilter : filterList) {
                dispatchFilterChain.addFilter(tempFilter);
            }
            return dispatchFilterChain;
        }

    }


}
