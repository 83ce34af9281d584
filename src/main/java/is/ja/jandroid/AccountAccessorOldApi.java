/*
 * Implementation used below ECLAIR, in which serve and close do nothing and the context is
 * ignored.
 */
package is.ja.jandroid;

import android.content.Context;

public class AccountAccessorOldApi extends AccountAccessor {
    
    public AccountAccessorOldApi(Context ctx) {
        
    }

    @Override
    void serve(SettingsActivity act) {
    }

    @Override
    public void close() {
    }

}
