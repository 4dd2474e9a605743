package kd.bos.armor.core;

import com.alibaba.csp.sentinel.slots.block.AbstractRule;

/**
 * Stand-in for the platform's refusal of a guarded call, with the rule that refused it.
 */
public class ArmorException extends RuntimeException {

    private final AbstractRule rule;

    public ArmorException(String message) {
        this(message, null);
    }

    public ArmorException(String message, AbstractRule rule) {
        super(message);
        this.rule = rule;
    }

    public AbstractRule getRule() {
        return rule;
    }
}
