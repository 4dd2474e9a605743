/*
 * Lookups of registered service instances by IP address or application name, plus access to the
 * full list of service records.
 */
package kd.bos.mservice;

import java.util.List;

import kd.bos.mservice.monitor.ServiceInfo;

public interface MserviceInfo {
    String getInstanceIdByIp(String ip);

    String getAppNameByIp(String ip);

    ServiceInfo getServiceInfoByIp(String ip);

    ServiceInfo getServiceInfoByAppName(String appName);

    List<ServiceInfo> getServiceList();
}
