package kd.bos.mservice.appsplit.loadbalance;

/**
 * How an app is picked among those that advertise an app id.
 */
public enum AppLoadBalanceType {

    RANDOM;

    /**
     * An unknown or null name falls back to random.
     */
    public static AppLoadBalanceType type(String name) {
        for (AppLoadBalanceType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return RANDOM;
    }
}
