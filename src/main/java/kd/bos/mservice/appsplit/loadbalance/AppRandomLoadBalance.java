package kd.bos.mservice.appsplit.loadbalance;

import java.security.SecureRandom;
import java.util.List;

/**
 * Uniform pick among the app names; the list must not be empty.
 */
public class AppRandomLoadBalance {

    private static final SecureRandom random = new SecureRandom();

    public String select(List<String> appNames, AppLoadBalanceParam param) {
        return appNames.get(random.nextInt(appNames.size()));
    }
}
