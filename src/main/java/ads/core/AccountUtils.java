/*
 * Returns the name of the first account of the com.google type on the device, or null when there
 * is none.
 */
package ads.core;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class AccountUtils {

    public static String getGoogleAccount(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        return accounts.length > 0 ? accounts[0].name : null;
    }
}
