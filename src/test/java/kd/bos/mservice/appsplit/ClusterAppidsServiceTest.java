/*
 * Starts ClusterAppidsService as node n1 of app appA and checks that the node it writes under the
 * cluster's clusterappids path, together with nodes written there for other instances, drives how
 * AppSplitServiceManager and AppIdNameMappingGetter map an app id to an app name. Node changes are
 * made through the zoowhisper message center and read back at once.
 */
package kd.bos.mservice.appsplit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import kd.bos.framework.zoowhisper.ZooEventifyCenter;
import kd.bos.framework.zoowhisper.ZooEventifyCenterFactory;
import kd.bos.mservice.appsplit.service.ClusterAppidsService;

public class ClusterAppidsServiceTest {

    /**
     * Cluster name followed by "/runtime/clusterappids"; the cluster name is set to "c1" below.
     */
    private static final String PATH = "c1/runtime/clusterappids";

    @Test
    public void nodeTreeDrivesAppSplitRouting() {
        System.setProperty("clusterName", "c1");
        System.setProperty("appName", "appA");
        System.setProperty("instanceId", "n1");
        System.setProperty("appIds", "x,b,y");
        System.setProperty("deployedClouds", "fi:b");
        ClusterAppidsService service = new ClusterAppidsService();
        service.start();
        assertTrue(service.isStarted());

        ZooEventifyCenter center = ZooEventifyCenterFactory.getMessageCenter();
        // The node is named "n1(appA)"; "b", deployed through cloud fi, is replaced by
        // "cloud--fi", placed ahead of "x" and "y".
        assertEquals("cloud--fi,x,y", center.getNodes("configUrl", PATH).get("n1(appA)"));
        AppIdNameMappingGetter mapping = new AppIdNameMappingGetter();
        assertEquals("appA", AppSplitServiceManager.getAppSplitService("x"));
        assertEquals("appA", mapping.getAppNameById("cloud--fi"));
        assertNull(AppSplitServiceManager.getAppSplitService("unknown"));
        assertEquals("appA", mapping.getAnyAppName());
        // registedAppIds lists the same three ids; the sets ignore order.
        assertEquals(new HashSet<>(Arrays.asList("cloud--fi", "x", "y")),
                new HashSet<>(Arrays.asList(System.getProperty("registedAppIds").split(","))));

        // A second app serving z and x: z routes to appB, while x, now served by both apps, may
        // route to either.
        center.setNode("configUrl", PATH, "n2(appB)", "z,,x");
        assertEquals("appB", AppSplitServiceManager.getAppSplitService("z"));
        assertTrue(Arrays.asList("appA", "appB").contains(AppSplitServiceManager.getAppSplitService("x")));
        // A null value removes the node, so z is unmapped and x routes to appA alone.
        center.setNode("configUrl", PATH, "n2(appB)", null);
        assertNull(mapping.getAppNameById("z"));
        assertEquals("appA", AppSplitServiceManager.getAppSplitService("x"));
    }
}
