/*
 * Exercises AtomicIncrement counters of module "fi" under a request context for tenant t1:
 * increments with and without a step, decrements, reads, existence checks, deletes, batch reads,
 * set-if-absent, a compare-and-set that only raises, and the error codes for blank keys and zero
 * values. Each test uses keys of its own, and one test reads the stored row directly to check how
 * key and module are combined.
 */
package kd.bos.atomicincr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;

public class AtomicIncrementTest {

    /**
     * One instance for module "fi" serves every test, so tests keep apart by using different keys.
     */
    private final AtomicIncrement fi = AtomicIncrement.getInstance("fi");

    @Before
    public void context() {
        // Runs before each test, so every counter call has a current tenant.
        RequestContext.create(true).setTenantId("t1");
    }

    @Test
    public void incrStartsAtOneAndIsStoredUnderKeyAndModule() {
        // A key with no row counts as zero, so incr without a step returns 1 and then 2.
        assertEquals(Long.valueOf(1), fi.incr("seq"));
        assertEquals(Long.valueOf(2), fi.incr("seq"));
        // The row key is the counter key, an underscore and the module: "seq" in "fi" is stored as
        // "seq_fi".
        Long stored = DB.query(DBRoute.basedata, "select fvalue from t_bos_atomicincr_generator where fkey = ?",
                new Object[]{"seq_fi"}, rs -> rs.next() ? rs.getLong(1) : null);
        assertEquals(Long.valueOf(2), stored);
        // The same key in module "hr" is a separate counter, so it reads null.
        assertNull(AtomicIncrement.getInstance("hr").get("seq"));
    }

    @Test
    public void incrDecrGetExistDel() {
        // Decrementing an absent key by 3 gives -3; adding 5 then gives 2.
        assertEquals(Long.valueOf(-3), fi.decr("d", 3));
        assertEquals(Long.valueOf(2), fi.incr("d", 5));
        assertTrue(fi.exist("d"));
        assertEquals(Long.valueOf(2), fi.get("d"));
        fi.del("d");
        assertFalse(fi.exist("d"));
        assertNull(fi.get("d"));
    }

    @Test
    public void batchGetMapsMissingKeysToNull() {
        fi.incr("b1");
        // The map holds every requested key; an absent one maps to null rather than being left
        // out.
        Map<String, Long> values = fi.batchGet(new HashSet<>(Arrays.asList("b1", "missing")));
        assertEquals(2, values.size());
        assertEquals(Long.valueOf(1), values.get("b1"));
        assertTrue(values.containsKey("missing"));
        assertNull(values.get("missing"));
    }

    @Test
    public void setnxKeepsAnExistingValue() {
        fi.setnx("s", 10L);
        // Does nothing, because "s" already holds 10.
        fi.setnx("s", 20L);
        assertEquals(Long.valueOf(10), fi.get("s"));
    }

    @Test
    public void compareAndSetOnlyRaises() {
        // An absent key is refused; once "cas" holds 5, raising to 8 succeeds and lowering to 3 is
        // refused, so 8 remains.
        assertFalse(fi.compareAndSet("cas", 8L));
        fi.setnx("cas", 5L);
        assertTrue(fi.compareAndSet("cas", 8L));
        assertFalse(fi.compareAndSet("cas", 3L));
        assertEquals(Long.valueOf(8), fi.get("cas"));
    }

    @Test
    public void blankKeyAndZeroStepAreRejected() {
        assertCode("bos.atomicIncr_invalidKey", () -> fi.incr(" "));
        assertCode("bos.atomicIncr_invalidKey", () -> fi.batchGet(new HashSet<>(Arrays.asList("ok", ""))));
        assertCode("bos.atomicIncr_invalidValue", () -> fi.incr("k", 0));
        assertCode("bos.atomicIncr_invalidValue", () -> fi.compareAndSet("k", 0L));
    }

    /**
     * fail throws an AssertionError, not a KDException, so a call that returns normally fails the
     * test instead of being caught.
     */
    private static void assertCode(String code, Runnable call) {
        try {
            call.run();
            fail("expected " + code);
        } catch (KDException e) {
            assertEquals(code, e.getErrorCode().getCode());
        }
    }
}
