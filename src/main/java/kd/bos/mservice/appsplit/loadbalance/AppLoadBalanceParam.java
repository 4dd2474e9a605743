/*
 * Immutable holder for the balancing type handed to a balancer's select call.
 */
package kd.bos.mservice.appsplit.loadbalance;

public class AppLoadBalanceParam {

    private final AppLoadBalanceType loadBalanceType;

    public AppLoadBalanceParam(AppLoadBalanceType loadBalanceType) {
        this.loadBalanceType = loadBalanceType;
    }

    public AppLoadBalanceType getLoadBalanceType() {
        return loadBalanceType;
    }
}
