package kd.bos.mservice.util;

import com.alibaba.csp.sentinel.slots.block.AbstractRule;
import com.alibaba.csp.sentinel.slots.block.degrade.DegradeRule;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRule;

/**
 * Texts of the limit and circuit-breaker events.
 */
public class ArmorResManager {

    /**
     * Names the rule's resource, its kind and its threshold, e.g. "resource r limited by flow rule,
     * threshold 1.0".
     */
    public static String parseRule(AbstractRule rule) {
        if (rule instanceof FlowRule) {
            return String.format("resource %s limited by flow rule, threshold %s", rule.getResource(), ((FlowRule) rule).getCount());
        }
        if (rule instanceof DegradeRule) {
            DegradeRule degradeRule = (DegradeRule) rule;
            return String.format("resource %s broken by degrade rule, threshold %s, time window %ss", rule.getResource(),
                    degradeRule.getCount(), degradeRule.getTimeWindow());
        }
        return String.format("resource %s blocked by rule %s", rule.getResource(), rule);
    }
}
