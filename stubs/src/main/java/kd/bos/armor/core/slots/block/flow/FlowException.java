package kd.bos.armor.core.slots.block.flow;

import com.alibaba.csp.sentinel.slots.block.AbstractRule;

import kd.bos.armor.core.slots.block.BlockException;

/**
 * Stand-in for the platform's flow block, made from Sentinel's.
 */
public class FlowException extends BlockException {

    public FlowException(AbstractRule rule) {
        super(rule);
    }
}
