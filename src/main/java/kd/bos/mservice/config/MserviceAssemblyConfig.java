package kd.bos.mservice.config;

/**
 * Micro-service assembly settings.
 */
public class MserviceAssemblyConfig {

    /**
     * The RPC type (dubbo, feign, assembly), from mservice.rpc.type; null when unset.
     */
    public static String getMserviceRpcType() {
        return System.getProperty("mservice.rpc.type");
    }
}
