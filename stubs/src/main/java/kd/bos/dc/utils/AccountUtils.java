// Stand-in for the host platform's kd.bos.dc.utils.AccountUtils: returns a dummy account.
package kd.bos.dc.utils;

import kd.bos.dc.api.model.Account;

public class AccountUtils {

    public static Account getAccountById(String accountId) {
        return new Account();
    }
}
