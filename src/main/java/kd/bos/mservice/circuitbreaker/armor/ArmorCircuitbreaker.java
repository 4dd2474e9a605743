/*
 * Guards a named resource with Armor flow and degrade rules. A caller enters a context with
 * setContent, sets a name and optional params, and calls begin to take an entry. It then runs the
 * work through call and calls end to release the entry. The entry is held in instance state
 * between begin and end, so the two must be paired on the same instance. When a rule blocks entry,
 * begin reports a limit or circuit-breaker event and throws ArmorException carrying the rule as
 * JSON.
 */
package kd.bos.mservice.circuitbreaker.armor;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;

import kd.bos.armor.core.ArmorException;
import kd.bos.armor.core.Entry;
import kd.bos.armor.core.EntryType;
import kd.bos.armor.core.SphU;
import kd.bos.armor.core.Tracer;
import kd.bos.armor.core.context.ContextUtil;
import kd.bos.armor.core.slots.block.BlockException;
import kd.bos.armor.core.slots.block.degrade.DegradeException;
import kd.bos.armor.core.slots.block.flow.FlowException;
import kd.bos.armor.core.util.StringUtil;
import kd.bos.extension.ExtensionFactory;
import kd.bos.govern.eventdata.EventData;
import kd.bos.govern.eventdata.reporter.EventDataReporter;
import kd.bos.govern.eventdata.types.CircuitBreakerEvent;
import kd.bos.govern.eventdata.types.LimitEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.spi.circuitbreaker.Circuitbreaker;
import kd.bos.mservice.util.ArmorResManager;
import kd.bos.util.JSONUtils;

public class ArmorCircuitbreaker implements Circuitbreaker {

	private static final Log log = LogFactory.getLog(ArmorCircuitbreaker.class);

	/**
	 * Extensions are looked up by key, and call hands each successful result to the one registered
	 * as "dubbo".
	 */
	private static ExtensionFactory<ExceptionStatics> lookupFactory = ExtensionFactory
			.getExtensionFacotry(ExceptionStatics.class);

	/**
	 * Set by a successful begin and cleared by end; null means there is nothing to release.
	 */
	private Entry entry = null;

	private String name = null;

	/**
	 * Kept after begin so that end can exit with the same params.
	 */
	private Object[] params = null;

	@Override
	public Circuitbreaker withName(String name) {
		this.name = name;
		return this;
	}

	@Override
	public Circuitbreaker withParams(Object... params) {
		this.params = params;
		return this;
	}

	@Override
	public void setContent(String content) {
		ContextUtil.enter(content);
	}

	@Override
	public void setContent(String content, String appId) {
		ContextUtil.enter(content, "default", appId);
	}

	@Override
	public void setContent(String content, String tenantId, String appId) {
		// A null or empty tenant falls back to "default", matching the two-argument overload.
		if(StringUtil.isEmpty(tenantId)) {
			tenantId = "default";
		}
		ContextUtil.enter(content, tenantId, appId);
	}

	@Override
	public Circuitbreaker begin() {
		try {

			if (params == null) {
				// Takes one unit of the resource as inbound traffic; the params variant lets
				// param-keyed rules apply.
				this.entry = SphU.entry(this.name, EntryType.IN, 1);
			} else {
				this.entry = SphU.entry(this.name, EntryType.IN, 1, params);
			}
			return this;
		} catch (BlockException e1) {
			// Stamps the rule with this breaker's name so that the event and the exception name
			// the resource.
			e1.getRule().setResource(this.name);
			if (e1 instanceof FlowException) {
				FlowException flowException = (FlowException) e1;
				// Stays null if serialization fails, so the message then reads "Rule::null".
				String flowRule = null;
				try {
					flowRule = JSONUtils.toString(flowException.getRule());
				} catch (IOException e) {
					log.warn("ArmorCircuitbreaker flowRule to json exception:",e);
				}
				//event
				String endMsg = ArmorResManager.parseRule(e1.getRule());
				EventDataReporter.report(
						new EventData(LimitEvent.ApiLimitEvent.getInstance(),
								endMsg));

				throw new ArmorException("[ArmorStart:FlowException,Rule::" + flowRule + ":ArmorEnd]",flowException.getRule());
			}
			if (e1 instanceof DegradeException) {
				DegradeException degradeException = (DegradeException) e1;
				String degradeRule = null;
				try {
					degradeRule = JSONUtils.toString(degradeException.getRule());
				} catch (IOException e) {
					log.warn("ArmorCircuitbreaker degradeRule to json exception:",e);
				}
				//event
				String endMsg = ArmorResManager.parseRule(e1.getRule());
				EventDataReporter.report(
						new EventData(CircuitBreakerEvent.ApiCircuitBreakerEvent.getInstance(),
								endMsg));

				throw new ArmorException("[[ArmorStart:DegradeException,Rule::" + degradeRule + ":ArmorEnd]",degradeException.getRule());
			}
			// Any other block kind gets a generic busy message with no rule attached.
			throw new ArmorException("[system busy] too many request, try again later please");
		}
	}

	@Override
	public void end() {
		if (entry != null) {
			// Exits with the count of 1 taken in begin(), with the same params, so counters kept per
			// param are released.
			if (this.params != null && this.params.length > 0)
				entry.exit(1, this.params);
			else
				entry.exit();
			// Clearing the entry makes a second end call a no-op.
			entry = null;
		}
	}
	
	@Override
    public <T> T call(Callable<T> callable) {
        try {
        	T result = callable.call();
        	try {
				// Any failure in the statistics extension is swallowed, so it never changes the
				// returned result.
				if(lookupFactory.existsExtension("dubbo")) {
					lookupFactory.getExtension("dubbo").execution(result);
				}
			}catch (Exception e) {
			}
            return result;
        } catch (Throwable t) {
        	Throwable targetException = t;
        	// Traced before unwrapping, so Armor records the exception exactly as thrown,
        	// including any reflection wrapper.
        	Tracer.trace(targetException);
            if(targetException instanceof InvocationTargetException) {
            	targetException = ((InvocationTargetException) targetException).getTargetException();
            }
            // Every failure leaves as a RuntimeException; for example, an
            // InvocationTargetException around an IOException ends up with the IOException as its
            // cause.
            throw new RuntimeException(targetException);
        } 
    }

}
