package kd.bos.mservice.common;

/**
 * Maps an app id to the app that serves it.
 */
public interface AppIdNameMapping {

    String getAppNameById(String appId);

    String getAnyAppName();
}
