/*
 * Adapts the static app-split lookups to the AppIdNameMapping interface, passing both calls
 * straight to AppSplitServiceManager without extra logic.
 */
package kd.bos.mservice.appsplit;

import kd.bos.mservice.common.AppIdNameMapping;

public class AppIdNameMappingGetter implements AppIdNameMapping {
    @Override
    public String getAppNameById(String appId) {
        return AppSplitServiceManager.getAppSplitService(appId);
    }

    @Override
    public String getAnyAppName() {
        return AppSplitServiceManager.getAnyAppName();
    }
}
