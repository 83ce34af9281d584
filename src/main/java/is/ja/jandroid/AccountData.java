/*
 * Read-only accessors over protected fields that only subclasses or same-package code can set; the
 * Context constructor fills in the phone account's type label and the default app icon.
 */
package is.ja.jandroid;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Basic container for an account's user name, type, and icon.
 */
public class AccountData {
    public AccountData(Context ctx) {
        mName = null;
        mNameLabel = null;
        mType = null;
        mTypeLabel = ctx.getString(R.string.phone_account_name);
        mIcon = ctx.getResources().getDrawable(android.R.drawable.sym_def_app_icon);
    }
    
    public String getName() {
        return mName;
    }

    public String getNameLabel() {
        return mNameLabel;
    }
    
    public String getType() {
        return mType;
    }
    
    public CharSequence getTypeLabel() {
        return mTypeLabel;
    }
    
    public Drawable getIcon() {
        return mIcon;
    }

    @Override
    public String toString() {
        // May return null, since the name starts out null.
        return mName;
    }
    
    /**
     * A null argument matches only a null field, so matches(null, null) is true for a fresh phone
     * account.
     */
    public boolean matches(String name, String type) {
        return (name == null ? mName == null : name.equals(mName)) &&
            (type == null ? mType == null : type.equals(mType));
    }
    
    protected String mName;
    protected String mNameLabel;
    protected String mType;
    protected String mTypeLabel;
    protected Drawable mIcon;

    /**
     * Leaves every field null, including the label and the icon.
     */
    public AccountData() {}
}
