/*
 * Callback contract for service instances coming up or going down, registered per scene with
 * ServiceEventManager.
 */
package kd.bos.pigeon.core.support.instance;

/**
 * service事件监听接口
 * 
 *
 */
public interface ServiceEventListener {

    void serviceUp(ServiceInfo serviceInfo);

    void serviceDown(ServiceInfo serviceInfo);
}
