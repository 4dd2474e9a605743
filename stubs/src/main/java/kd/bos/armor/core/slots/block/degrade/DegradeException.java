package kd.bos.armor.core.slots.block.degrade;

import com.alibaba.csp.sentinel.slots.block.AbstractRule;

import kd.bos.armor.core.slots.block.BlockException;

/**
 * Stand-in for the platform's degrade block, made from Sentinel's.
 */
public class DegradeException extends BlockException {

    public DegradeException(AbstractRule rule) {
        super(rule);
    }
}
