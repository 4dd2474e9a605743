/*
 * Checks how the constants class turns system properties and configuration settings into its
 * public static values. The first test sets properties and expects the fields to show them, then
 * expects values written through ConfigurationUtil.set to reach the fields at once. The second
 * test loads a fresh copy of the class in its own class loader, so its static initialisation runs
 * again under the current properties. The tear-down clears the debug tag, cluster tag and
 * slave-number properties so that later tests and reloads start from defaults.
 */
package kd.bos.pigeon.core.constant;

import static org.junit.Assert.assertEquals;

import java.net.URL;
import java.net.URLClassLoader;

import org.junit.After;
import org.junit.Test;

import kd.bos.util.ConfigurationUtil;

public class PigeonConstantTest {

    @After
    public void clear() {
        System.clearProperty("mq.debug.queue.tag");
        System.clearProperty("mq.pigeon.local.cluster.tag");
        System.clearProperty(PigeonConstant.ELECTOR_SLAVE_NUMBER_KEY);
    }

    @Test
    public void settingsAreReadAndChangesReachTheFields() {
        System.setProperty("mq.pigeon.task.generalmessage.interval", "250");
        System.setProperty("mq.pigeon.dispatch.serviceinfo.taskqueue.timeout", "9000");
        assertEquals(250, PigeonConstant.MQ_PIGEON_TASK_GENERALMESSAGE_INTERVAL_VALUE);
        assertEquals(9000L, PigeonConstant.MQ_PIGEON_DISPATCH_SERVICEINFO_TASKQUEUE_TIMEOUT_VALUE);
        // 120000 and 1 are the values the test expects before either setting has been changed.
        assertEquals(120000, PigeonConstant.ELECTOR_WAIT_TIME_VALUE);
        assertEquals(1, PigeonConstant.ELECTOR_SLAVE_NUMBER_VALUE);
        ConfigurationUtil.set("mq.pigeon.elector.wait.time", "3000");
        ConfigurationUtil.set(PigeonConstant.ELECTOR_SLAVE_NUMBER_KEY, "2");
        assertEquals(3000, PigeonConstant.ELECTOR_WAIT_TIME_VALUE);
        assertEquals(2, PigeonConstant.ELECTOR_SLAVE_NUMBER_VALUE);
    }

    @Test
    public void debugQueueTagSelectsTheLocalMode() throws Exception {
        System.setProperty(PigeonConstant.ELECTOR_SLAVE_NUMBER_KEY, "3");
        System.setProperty("mq.debug.queue.tag", "dev");
        // With only the debug queue tag set, the reloaded class is expected to run standalone and
        // to force the slave number to 0, even though the property says 3.
        assertMode(true, false, 0);
        System.setProperty("mq.pigeon.local.cluster.tag", "c1");
        // Adding a local cluster tag switches to cluster mode, and the slave-number property of 3
        // is then honoured.
        assertMode(false, true, 3);
    }

    /**
     * Loads the class afresh, so its static blocks read the current settings.
     */
    private static void assertMode(boolean standalone, boolean cluster, int slaveNumber) throws Exception {
        URL classes = PigeonConstant.class.getProtectionDomain().getCodeSource().getLocation();
        // With the platform loader as parent, the application class path is not consulted, so
        // loadClass defines a new PigeonConstant from the code source instead of returning the
        // loaded one. Its fields are read reflectively because the new class is a distinct type.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{classes}, ClassLoader.getPlatformClassLoader())) {
            Class<?> constant = loader.loadClass(PigeonConstant.class.getName());
            assertEquals(standalone, constant.getField("LOCAL_SERVER_STANDALONE").get(null));
            assertEquals(cluster, constant.getField("LOCAL_SERVER_CLUSTER").get(null));
            assertEquals(slaveNumber, constant.getField("ELECTOR_SLAVE_NUMBER_VALUE").get(null));
        }
    }
}
