package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dc.api.model.Account;

/**
 * Stand-in for the platform's accounts: the setting accounts lists "accountId:tenantId" pairs,
 * comma separated.
 */
public class AccountUtils {

    public static List<Account> getAllAccountsOfCurrentEnv() {
        List<Account> accounts = new ArrayList<>();
        for (String account : System.getProperty("accounts", "").split(",")) {
            String[] idAndTenant = account.trim().split(":");
            if (!idAndTenant[0].isEmpty()) {
                // An entry with no ':' uses its account id as the tenant id; that rule exists only
                // in this stub, since the platform does not read accounts from this setting.
                accounts.add(new Account(idAndTenant[0], idAndTenant.length > 1 ? idAndTenant[1] : idAndTenant[0]));
            }
        }
        return accounts;
    }

    /**
     * Null for an unknown id.
     */
    public static Account getAccountById(String accountId) {
        for (Account account : getAllAccountsOfCurrentEnv()) {
            if (account.getAccountId().equals(accountId)) {
                return account;
            }
        }
        return null;
    }
}
