/*
 * Looks up store configs through the platform extension factory by name, either from a region or
 * directly from a business type.
 */
package kd.bos.pigeon.core.store.db;

import kd.bos.extension.ExtensionFactory;

public class StoreDbConfigFactory {
    private final static ExtensionFactory<IStoreDbConfig> extensionFactory = ExtensionFactory.getExtensionFacotry(IStoreDbConfig.class);

    /**
     * Only region schedule with a registered schedule extension gets that config; every other
     * region, including schedule without one, falls back to pigeon, and a null region throws.
     */
    public static IStoreDbConfig getDbConfigByRegion(String region) {
        if (region.equals("schedule") && extensionFactory.existsExtension("schedule")) {
            return extensionFactory.getExtension("schedule");
        }
        return extensionFactory.getExtension("pigeon");
    }

    public static IStoreDbConfig getDbConfigByBizType(String bizType){
        return extensionFactory.getExtension(bizType);
    }
}
