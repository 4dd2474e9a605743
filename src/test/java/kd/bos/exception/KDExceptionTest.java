/*
 * Checks how KDException builds its message and code from an ErrorCode, how ErrorCode.of reads its
 * message from a resource with a fallback, how SecureExceptionUtil keeps or hides SQL detail
 * according to the sql.exception.showflag property, and how DubboErrorCode turns the text of an
 * RPC failure into a readable message or null. Both properties are cleared after each test so a
 * hiding setting does not leak into the next test.
 */
package kd.bos.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.SQLException;

import org.junit.After;
import org.junit.Test;

public class KDExceptionTest {

    @After
    public void clear() {
        System.clearProperty("sql.exception.showflag");
        System.clearProperty("dubbo.show.errorcode");
    }

    @Test
    public void messageIsTheCodeMessageFormattedWithTheArguments() {
        KDException e = new KDException(BosErrorCode.redisRead, "x");
        // The code's message pattern is filled with the argument "x".
        assertEquals("redis read error, x", e.getMessage());
        assertEquals("bos.redisRead", e.getErrorCode().getCode());
        assertEquals("xdb.xdbMultiDBWrited", XDBErrorCode.xdbMultiDBWrited.getCode());
        Exception cause = new Exception("c");
        // The constructor that takes a cause keeps it as getCause.
        assertSame(cause, new KDException(cause, BosErrorCode.bOS, "m").getCause());
    }

    @Test
    public void ofResolvesItsMessageThroughResources() {
        ErrorCode code = ErrorCode.of("bos.t", "bos-exception", "DubboErrorCode_1007", "fallback");
        // A known resource key gives text that still holds its {0} placeholder; an unknown key
        // gives the fallback.
        assertTrue(code.getMessage().contains("{0}"));
        assertEquals("fallback", ErrorCode.of("bos.t", "bos-exception", "nokey", "fallback").getMessage());
    }

    @Test
    public void sqlDetailIsKeptOrHiddenBySetting() {
        SQLException sql = new SQLException("select failed");
        // With the property unset, the wrapper keeps the SQL message and the SQLException as
        // cause.
        KDException shown = SecureExceptionUtil.wrapSQLException(sql);
        assertEquals("select failed", shown.getMessage());
        assertSame(sql, shown.getCause());
        // Set to "false", the message becomes the generic "sql exception" and the cause is
        // dropped.
        System.setProperty("sql.exception.showflag", "false");
        KDException hidden = SecureExceptionUtil.wrapDuplicateKeyException(sql);
        assertEquals("sql exception", hidden.getMessage());
        assertNull(hidden.getCause());
        // While detail is hidden, rethrowSQLException must throw a KDException with code bos.sQL;
        // a thrown SQLException would expose the original and fails the test.
        try {
            SecureExceptionUtil.rethrowSQLException(sql);
            fail();
        } catch (SQLException e) {
            fail("detail must stay hidden");
        } catch (KDException e) {
            assertEquals("bos.sQL", e.getErrorCode().getCode());
        }
    }

    @Test
    public void everyRpcCodeHasAMessageWithWhatWasParsed() {
        // The text carries the markers the messages parse: the instance id, a timeout between
        // "@end" and "#end", the remote ip, and the taken and allowed durations.
        Throwable e = new RuntimeException("instanceId=cosmic-node1 @end timeout=30 #end remoteIp=10.0.0.5; "
                + "taken: 5000 ms, the timeout is: 3000ms.");
        String msg = DubboErrorCode.getMsgByCode(2004, "m1", "svc", "log9", e);
        // For code 2004 the instance appears as "node1" and the timeout as 30 s, taken from
        // between the markers.
        assertEquals("Service svc on instance (node1) did not finish m1 within the timeout of 30 s. Log id: log9", msg);
        // Each code's message must exist, name the method and the log id, and have no placeholder
        // left unfilled.
        for (DubboErrorCode code : DubboErrorCode.values()) {
            String text = DubboErrorCode.getMsgByCode(code.getCode(), "m1", "svc", "log9", e);
            assertNotNull(code.name(), text);
            assertTrue(code.name(), text.contains("m1") && text.contains("log9") && !text.contains("{"));
        }
        assertTrue(DubboErrorCode.getMsgByCode(1004, "m1", "svc", "log9", e).contains("10.0.0.5"));
        assertTrue(DubboErrorCode.getMsgByCode(1006, "m1", "svc", "log9", e).contains("took 5000"));
        // A code with no entry gives null; with dubbo.show.errorcode set to "false", even a known
        // code gives null.
        assertNull(DubboErrorCode.getMsgByCode(9, "m1", "svc", "log9", e));
        System.setProperty("dubbo.show.errorcode", "false");
        assertNull(DubboErrorCode.getMsgByCode(2004, "m1", "svc", "log9", e));
        // getTimeout still returns a non-empty string when the exception has no message.
        assertFalse(DubboErrorCode.getTimeout(new RuntimeException()).isEmpty());
    }
}
