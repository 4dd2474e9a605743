package kd.bos.armor.core.slots.block;

import com.alibaba.csp.sentinel.slots.block.AbstractRule;

/**
 * Stand-in for the platform's block of a guarded call, carrying the Sentinel rule.
 */
public class BlockException extends Exception {

    private final AbstractRule rule;

    public BlockException(AbstractRule rule) {
        super(rule == null ? null : rule.getResource());
        this.rule = rule;
    }

    public AbstractRule getRule() {
        return rule;
    }
}
