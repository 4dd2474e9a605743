/*
 * Checks the elections of ElectorManager for a service with instance id n2. Both inductiveElect
 * and simpleElect return false and leave no elector data while PigeonConstant.LOCAL_SERVER_CLUSTER
 * is unset. Once it is set, simpleElect succeeds and gives the CANDIDATE role. ElectorService.ping
 * answers "pong" only for this instance's own id.
 */
package kd.bos.pigeon.elect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.instance.Instance;
import kd.bos.pigeon.core.constant.PigeonConstant;
import kd.bos.pigeon.core.support.instance.ServiceInfo;

public class ElectorManagerTest {

    @Test
    public void onlyTheMasterOrADebugModeGivesRoles() {
        ServiceInfo serviceInfo = new ServiceInfo();
        serviceInfo.setInstanceId("n2");
        assertFalse(ElectorManager.getInstance().inductiveElect(serviceInfo));
        assertFalse(ElectorManager.getInstance().simpleElect(serviceInfo));
        assertNull(serviceInfo.getElectorDTO());
        // The flag is a static field, so it stays set for any later test run in the same JVM.
        PigeonConstant.LOCAL_SERVER_CLUSTER = true;
        assertTrue(ElectorManager.getInstance().simpleElect(serviceInfo));
        assertEquals(ElectorRole.CANDIDATE, serviceInfo.getElectorDTO().getRole());
        assertEquals("pong", ElectorService.ping(Instance.getInstanceId()));
        assertNull(ElectorService.ping("other"));
    }
}
