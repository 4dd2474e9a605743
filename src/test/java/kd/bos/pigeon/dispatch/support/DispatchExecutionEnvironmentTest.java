/*
 * Checks that a dispatch environment keeps one running source per account it is given and cancels
 * the sources of accounts it drops. RecordingSource writes run and cancel events, tagged with its
 * account id, into the shared list. The test reads that list after polling for the expected number
 * of events.
 */
package kd.bos.pigeon.dispatch.support;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import kd.bos.dc.api.model.Account;
import kd.bos.pigeon.dispatch.source.DispatchDataStream;
import kd.bos.pigeon.dispatch.source.DispatchSourceFunction;

public class DispatchExecutionEnvironmentTest {

    static final List<String> events = new CopyOnWriteArrayList<>();

    public static class RecordingSource implements DispatchSourceFunction<Object> {
        private String accountId;

        @Override
        public void init(String bizType, Account account) {
            accountId = account.getAccountId();
        }

        @Override
        public void run(DispatchDataStream<Object> dispatchDataStream) {
            events.add("run:" + accountId);
        }

        @Override
        public void cancel() {
            events.add("cancel:" + accountId);
        }
    }

    @Test
    public void executeKeepsOneSourcePerListedAccount() throws Exception {
        System.setProperty("accounts", "a,b,c");
        DispatchExecutionEnvironment<Object> env = new DispatchExecutionEnvironment<>("test");
        env.setSourceFunctionClass(RecordingSource.class);
        env.regist();
        DispatchExecutionEnvironmentManager.runEnv(Arrays.asList(new Account("a", "t"), new Account("b", "t")));
        waitForEvents(2);
        // Moving from accounts a and b to b and c is expected to cancel a and start c while
        // leaving b running. The duplicate c starts only one source.
        env.execute(Arrays.asList(new Account("b", "t"), new Account("c", "t"), new Account("c", "t")));
        waitForEvents(4);
        assertEquals(Arrays.asList("cancel:a", "run:c"), events.subList(2, 4));
        // Destroying the environments cancels the two live sources. Their order is not fixed, so
        // the list is sorted before the comparison.
        DispatchExecutionEnvironmentManager.destoryEnv();
        events.subList(0, 4).clear();
        events.sort(null);
        assertEquals(Arrays.asList("cancel:b", "cancel:c"), events);
        // After it has been destroyed, the environment is still expected to execute and run a new
        // source for account a, which makes three events.
        env.execute(Collections.singletonList(new Account("a", "t")));
        waitForEvents(3);
    }

    private static void waitForEvents(int size) throws InterruptedException {
        // Polls every 50 ms for up to about 5 seconds.
        for (int i = 0; i < 100 && events.size() < size; i++) {
            Thread.sleep(50);
        }
        assertEquals(size, events.size());
    }
}
