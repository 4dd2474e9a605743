package kd.bos.armor.core;

import com.alibaba.csp.sentinel.slots.block.degrade.DegradeException;
import com.alibaba.csp.sentinel.slots.block.flow.FlowException;

import kd.bos.armor.core.slots.block.BlockException;

/**
 * Stand-in for the platform's resource guard: Sentinel does the flow and degrade work, and its
 * block becomes the matching kd exception carrying the rule.
 */
public class SphU {

    public static Entry entry(String name, EntryType type, int count, Object... args) throws BlockException {
        try {
            return new Entry(com.alibaba.csp.sentinel.SphU.entry(name,
                    com.alibaba.csp.sentinel.EntryType.valueOf(type.name()), count, args));
        } catch (FlowException e) {
            throw new kd.bos.armor.core.slots.block.flow.FlowException(e.getRule());
        } catch (DegradeException e) {
            throw new kd.bos.armor.core.slots.block.degrade.DegradeException(e.getRule());
        } catch (com.alibaba.csp.sentinel.slots.block.BlockException e) {
            throw new BlockException(e.getRule());
        }
    }
}
