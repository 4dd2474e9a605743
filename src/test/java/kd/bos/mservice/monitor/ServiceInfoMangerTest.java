/*
 * Writes monitor nodes through the zoowhisper message center and checks that ServiceInfoManger,
 * which serves as the MserviceInfo instance, answers lookups by ip with or without a port and by
 * app name. A node whose value is not JSON is left out while the list stays intact, and removing a
 * node removes its entry.
 */
package kd.bos.mservice.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import kd.bos.framework.zoowhisper.ZooEventifyCenter;
import kd.bos.framework.zoowhisper.ZooEventifyCenterFactory;
import kd.bos.mservice.MserviceInfo;
import kd.bos.util.CoreConstants;

public class ServiceInfoMangerTest {

    @Test
    public void monitorNodesAnswerLookupsAndABadNodeKeepsTheList() {
        MserviceInfo info = ServiceInfoManger.getInstance();
        ZooEventifyCenter center = ZooEventifyCenterFactory.getMessageCenter();
        center.setNode("configUrl", CoreConstants.MONITORROOTPATH, "i1(app1)",
                "{\"instanceId\":\"i1\",\"appName\":\"app1\",\"ip\":\"10.0.0.5\",\"rpcPort\":\"2001\",\"extra\":1}");
        // The port after the colon is ignored when matching the ip.
        assertEquals("i1", info.getInstanceIdByIp("10.0.0.5:8080"));
        assertEquals("app1", info.getAppNameByIp("10.0.0.5"));
        assertEquals("2001", info.getServiceInfoByIp("10.0.0.5:1").getRpcPort());
        // No node has this ip yet, so the lookup gives null.
        assertNull(info.getServiceInfoByIp("10.0.0.6"));

        center.setNode("configUrl", CoreConstants.MONITORROOTPATH, "i2(app2)",
                "{\"instanceId\":\"i2\",\"appName\":\"app2\",\"ip\":\"10.0.0.6\"}");
        assertEquals("i2", info.getServiceInfoByAppName("app2").getInstanceId());
        assertEquals(2, info.getServiceList().size());

        // A value that is not JSON adds nothing, so the list keeps its two entries.
        center.setNode("configUrl", CoreConstants.MONITORROOTPATH, "i3(app3)", "not json");
        assertEquals(2, info.getServiceList().size());
        // Removing i3, never listed, and i2 leaves only i1.
        center.setNode("configUrl", CoreConstants.MONITORROOTPATH, "i3(app3)", null);
        center.setNode("configUrl", CoreConstants.MONITORROOTPATH, "i2(app2)", null);
        assertEquals(1, info.getServiceList().size());
        assertNull(info.getServiceInfoByAppName("app2"));
        ZkManagerService.doUnRegisterRpc();
        ZkManagerService.doUnRegisterMonitor("10.0.0.5");
    }
}
