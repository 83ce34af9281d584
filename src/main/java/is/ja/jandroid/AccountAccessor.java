/*
 * Holds a single AccountAccessor for the process, chosen by SDK level and created by reflection,
 * so this class names neither implementation directly.
 */
package is.ja.jandroid;

import android.content.Context;
import android.os.Build;

import java.lang.reflect.Constructor;

public abstract class AccountAccessor {

    private static AccountAccessor sInstance = null;
    
    // Loads the OldApi or NewApi implementation by reflection, depending on the SDK level
    public static AccountAccessor getInstance(Context ctx) {
        // Below ECLAIR the name becomes is.ja.jandroid.AccountAccessorOldApi, otherwise
        // is.ja.jandroid.AccountAccessorNewApi; that class needs a public constructor taking a
        // Context. Any reflection failure surfaces as IllegalStateException, and once the instance
        // exists the context of later calls is ignored.
        if (sInstance == null) {
            String className = AccountAccessor.class.getName()
                + (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR ? "OldApi" : "NewApi");
            try {
                Class<? extends AccountAccessor> c =
                        Class.forName(className).asSubclass(AccountAccessor.class);
                Class<?>[] argtypes = { Context.class };
                Object[] arglist = { ctx };
                Constructor<?> constructor = c.getConstructor(argtypes);
                sInstance = (AccountAccessor) constructor.newInstance(arglist);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return sInstance;
    }

    abstract void serve(SettingsActivity act);

    abstract void close();

}
