/*
 * Keeps SettingsActivity's account list current. serve stores the activity and registers as an
 * AccountManager listener. Each update then rebuilds the whole list: the context-built entry comes
 * first, followed by one AccountData per account, and the list goes to the activity. close
 * unregisters and drops the activity, so any callback that is still pending does nothing. Type
 * labels and icons come from the authenticator description whose type matches the account.
 */
package is.ja.jandroid;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.accounts.OnAccountsUpdateListener;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;

/**
 * Lists the phone-only choice and the device's accounts from AccountManager, and lists them again
 * whenever the accounts change, until close.
 */
public class AccountAccessorNewApi extends AccountAccessor implements OnAccountsUpdateListener {
    private final Context mContext;
    private final AccountManager mAccountManager;
    /**
     * Set by serve and cleared by close; while it is null, updates are ignored.
     */
    private SettingsActivity mActivity;

    public AccountAccessorNewApi(Context ctx) {
        mContext = ctx;
        mAccountManager = AccountManager.get(ctx);
    }

    @Override
    void serve(SettingsActivity act) {
        mActivity = act;
        // True: the current accounts are handed over at once.
        mAccountManager.addOnAccountsUpdatedListener(this, null, true);
    }

    @Override
    void close() {
        mAccountManager.removeOnAccountsUpdatedListener(this);
        mActivity = null;
    }

    @Override
    public void onAccountsUpdated(Account[] accounts) {
        // An update that arrives after close has no activity to deliver to, so it is dropped.
        if (mActivity == null) {
            return;
        }
        ArrayList<AccountData> list = new ArrayList<AccountData>();
        // The context-built entry is always first, ahead of every account, even when there are no
        // accounts.
        list.add(new AccountData(mContext));
        AuthenticatorDescription[] descriptions = mAccountManager.getAuthenticatorTypes();
        PackageManager pm = mContext.getPackageManager();
        for (Account account : accounts) {
            AccountData data = new AccountData();
            data.mName = account.name;
            // The name and type serve as their own labels, and the type label is replaced only
            // when a matching authenticator supplies one.
            data.mNameLabel = account.name;
            data.mType = account.type;
            data.mTypeLabel = account.type;
            // The loop does not stop at the first match, so if several descriptions share a type,
            // the last one's label and icon are kept. When none matches, mIcon is left unset.
            for (AuthenticatorDescription d : descriptions) {
                if (d.type.equals(account.type)) {
                    CharSequence label = pm.getText(d.packageName, d.labelId, null);
                    if (label != null) {
                        data.mTypeLabel = label.toString();
                    }
                    data.mIcon = pm.getDrawable(d.packageName, d.iconId, null);
                }
            }
            list.add(data);
        }
        mActivity.onAccountsUpdated(list);
    }
}
