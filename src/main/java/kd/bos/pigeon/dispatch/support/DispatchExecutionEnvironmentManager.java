/*
 * Static registry of environments keyed by bizType. runEnv hands the same account list to every
 * registered environment's execute, and destoryEnv calls stop on each.
 */
package kd.bos.pigeon.dispatch.support;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dc.api.model.Account;

public class DispatchExecutionEnvironmentManager {

    private static final Map<String, DispatchExecutionEnvironment> bizType2envMap = new HashMap<>();

    static void registEnv(String bizType, DispatchExecutionEnvironment env) {
        // putIfAbsent keeps the first environment registered for a bizType; later ones with the
        // same bizType are ignored.
        bizType2envMap.putIfAbsent(bizType, env);
    }

    public static synchronized void runEnv(List<Account> accountList) {
        for (Map.Entry<String, DispatchExecutionEnvironment> tempEntry : bizType2envMap.entrySet()) {
            tempEntry.getValue().execute(accountList);
        }
    }

    public static synchronized void destoryEnv() {
        for (Map.Entry<String, DispatchExecutionEnvironment> tempEntry : bizType2envMap.entrySet()) {
            tempEntry.getValue().stop();
        }
    }


}
