/*
 * Both unregister operations only write an info log saying the method is not open, and they change
 * no registration state.
 */
package kd.bos.mservice.monitor;

import kd.bos.util.SafeLogUtils;

public class ZkManagerService {

    public static void doUnRegisterRpc() {
        SafeLogUtils.info(ZkManagerService.class, "not open this doUnRegisterRpc method");
    }

    public static void doUnRegisterMonitor(String targetIp) {
        SafeLogUtils.info(ZkManagerService.class, "not open this doUnRegisterRpc method");
    }
}
