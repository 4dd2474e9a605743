/*
 * Drives ArmorCircuitbreaker over Sentinel rules. A QPS flow rule and an exception-count degrade
 * rule each make begin throw an ArmorException whose message carries the exception kind and the
 * rule as JSON, and each refusal is reported as an EventData with a matching event type and
 * message. Other tests check that end after withParams completes the entry begin opened, and that
 * call returns the result, hands it to ExceptionStatics, and rethrows an InvocationTargetException
 * with its target as cause.
 */
package kd.bos.mservice.circuitbreaker.armor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import com.alibaba.csp.sentinel.slots.block.RuleConstant;
import com.alibaba.csp.sentinel.slots.block.degrade.DegradeRule;
import com.alibaba.csp.sentinel.slots.block.degrade.DegradeRuleManager;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRule;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRuleManager;
import com.alibaba.csp.sentinel.slots.clusterbuilder.ClusterBuilderSlot;

import kd.bos.armor.core.ArmorException;
import kd.bos.govern.eventdata.EventData;
import kd.bos.govern.eventdata.reporter.EventDataReporter;
import kd.bos.govern.eventdata.types.CircuitBreakerEvent;
import kd.bos.govern.eventdata.types.LimitEvent;
import kd.bos.mservice.spi.circuitbreaker.Circuitbreaker;

public class ArmorCircuitbreakerTest {

    /**
     * An ExceptionStatics that keeps each object passed to execution, so a test can see what call
     * handed on.
     */
    public static class Recorder implements ExceptionStatics {
        /**
         * Static and copy-on-write, so results recorded by any instance or thread are visible to
         * the test.
         */
        static final List<Object> results = new CopyOnWriteArrayList<>();

        @Override
        public void execution(Object obj) {
            results.add(obj);
        }
    }

    @Test
    public void flowRuleRefusesTheSecondBeginAndReportsALimitEvent() {
        FlowRule rule = new FlowRule("r");
        rule.setGrade(RuleConstant.FLOW_GRADE_QPS);
        // A count of 1 per second lets the first begin through and refuses a second one in the
        // same second.
        rule.setCount(1);
        FlowRuleManager.loadRules(Collections.singletonList(rule));
        new ArmorCircuitbreaker().withName("r").begin().end();
        try {
            new ArmorCircuitbreaker().withName("r").begin();
            fail("second begin must be refused");
        } catch (ArmorException e) {
            // The rule is shown as JSON, so its resource appears as "resource":"r".
            assertTrue(e.getMessage(), e.getMessage().startsWith("[ArmorStart:FlowException,Rule::{"));
            assertTrue(e.getMessage(), e.getMessage().contains("\"resource\":\"r\""));
        }
        EventData event = lastEvent();
        assertSame(LimitEvent.ApiLimitEvent.getInstance(), event.getEventType());
        // The threshold is printed from the rule count as a double, so 1 appears as 1.0.
        assertEquals("resource r limited by flow rule, threshold 1.0", event.getMessage());
    }

    @Test
    public void endWithParamsCompletesTheOneCallThatBeganIt() {
        new ArmorCircuitbreaker().withName("p").withParams("a", "b").begin().end();
        // A single success on the node for "p" shows that end with params closed exactly the entry
        // begin opened.
        assertEquals(1, ClusterBuilderSlot.getClusterNode("p").totalSuccess());
    }

    @Test
    public void degradeRuleOpensAfterTracedErrorsAndReportsACircuitBreakerEvent() {
        DegradeRule rule = new DegradeRule("d");
        rule.setGrade(RuleConstant.DEGRADE_GRADE_EXCEPTION_COUNT);
        // One counted exception opens the breaker for 10 seconds, needing only one request in the
        // window.
        rule.setCount(1);
        rule.setTimeWindow(10);
        rule.setMinRequestAmount(1);
        DegradeRuleManager.loadRules(Collections.singletonList(rule));
        // Each round's exception surfaces from call as a RuntimeException and is swallowed; end
        // still runs so the entry is closed with the exception counted.
        for (int i = 0; i < 2; i++) {
            Circuitbreaker breaker = new ArmorCircuitbreaker().withName("d").begin();
            try {
                breaker.call(() -> {
                    throw new IllegalStateException("boom");
                });
            } catch (RuntimeException expected) {
            }
            breaker.end();
        }
        try {
            new ArmorCircuitbreaker().withName("d").begin();
            fail("open breaker must refuse");
        } catch (ArmorException e) {
            // Unlike the flow case, this message begins with two opening brackets.
            assertTrue(e.getMessage(), e.getMessage().startsWith("[[ArmorStart:DegradeException,Rule::{"));
        }
        assertSame(CircuitBreakerEvent.ApiCircuitBreakerEvent.getInstance(), lastEvent().getEventType());
        assertTrue(lastEvent().getMessage().startsWith("resource d broken by degrade rule"));
    }

    @Test
    public void callReturnsHandsOnOrWrapsTheResult() {
        // No name and no begin: call is used on its own.
        Circuitbreaker breaker = new ArmorCircuitbreaker();
        assertEquals("v", breaker.call(() -> "v"));
        // The returned value was also passed to the recorder.
        assertEquals("v", Recorder.results.get(Recorder.results.size() - 1));
        IllegalStateException cause = new IllegalStateException("inner");
        try {
            breaker.call(() -> {
                // The checked exception is rethrown as a RuntimeException whose cause is the
                // wrapped target, not the InvocationTargetException.
                throw new InvocationTargetException(cause);
            });
            fail();
        } catch (RuntimeException e) {
            assertSame(cause, e.getCause());
        }
    }

    /**
     * The most recently reported event, for checking what the last refusal produced.
     */
    private static EventData lastEvent() {
        List<EventData> reported = EventDataReporter.getReported();
        return reported.get(reported.size() - 1);
    }
}
