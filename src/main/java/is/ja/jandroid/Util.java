/*
 * Stateless static helpers used across the app. They cover null-tolerant text for exception
 * messages, dp-to-pixel conversion, formatting and classifying seven-digit phone numbers, finding
 * a view through a named ancestor, setting up a custom action bar, and building a client parameter
 * that carries the app version.
 */
package is.ja.jandroid;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class Util {
    public static String nullSafe(String s) {
        // Gives the literal "(null)" so callers can concatenate without their own check.
        return s == null ? "(null)" : s;
    }

    public static String nullSafeMessage(Exception e) {
        return nullSafe(e.getMessage());
    }

    public static String nullSafeMessage(Exception e, String prefix) {
        // The prefix is concatenated as given, so a null prefix prints as "null".
        return prefix + nullSafe(e.getMessage());
    }

    public static int dpToPx(int dp) {
        // Uses the system density, not a context, and truncates toward zero. At density 1.5, 18 dp
        // gives 27 px and 3 dp gives 4.5, truncated to 4.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static String formatNumber(String number) {
        if (number != null) {
            int l = number.length();
            // Seven characters are split 3 + 4, so "1234567" becomes "123 4567". A "+354" prefix
            // is stripped and the rest formatted again, so "+3541234567" becomes "123 4567". Other
            // lengths come back unchanged, and null returns null.
            if (l == 7)
                number = number.substring(0, 3) + " " + number.substring(3, 7);
            else if (number.startsWith("+354")) {
                number = formatNumber(number.substring(4));
            }
        }
        return number;
    }

    public static boolean isMobile(String mobile) {
        // Requires a non-null string. It counts as mobile only with exactly seven characters
        // starting with 6 or 8.
        return mobile.length() == 7 && (mobile.startsWith("6") || mobile.startsWith("8"));
    }

    /**
     * Starts from the view's parent, so the view itself never matches. Returns null when no
     * ancestor has the id.
     */
    private static View getParent(View view, int parentId) {
        View wrapper = view;
        do
        {
            wrapper = (View) wrapper.getParent();
        } while (wrapper != null && wrapper.getId() != parentId);
        return wrapper;
    }

    public static View getRelative(View view, int parentId, int relativeId){
        View parent = getParent(view, parentId);
        // Searches the found ancestor's whole subtree, and gives null when no ancestor matched.
        return parent != null ? parent.findViewById(relativeId) : null;
    }

    static View getActionBar(Activity a) {
        return a.findViewById(R.id.action_bar);
    }
    /**
     * true shows the home button and false makes it GONE. A missing action bar or button is a
     * no-op.
     */
    static void setHomeButtonEnabled(Activity a, boolean visibility) {
        View actionBar = getActionBar(a);
        if (actionBar != null) {
            ImageView homeButton = (ImageView)actionBar.findViewById(R.id.home_button);
            if (homeButton != null) {
                homeButton.setVisibility(visibility ? View.VISIBLE : View.GONE);
            }
        }
    }
    static void setActionBarTitle(Activity a, int titleRes, boolean showOverflowMenu) {
        // A titleRes of 0 leaves the title unchanged.
        if (titleRes != 0) {
            String title = a.getResources().getString(titleRes);
            if (title != null) {
                View actionBar = a.findViewById(R.id.action_bar);
                if (actionBar != null) {
                    TextView titleView = (TextView) actionBar.findViewById(R.id.title);
                    if (titleView != null) {
                        titleView.setText(title);
                    }
                }
            }
        }
        // Besides hiding the menu view, this removes its click listener.
        if (!showOverflowMenu) {
            View menu = a.findViewById(R.id.menu);
            if (menu != null) {
                menu.setVisibility(View.GONE);
                menu.setOnClickListener(null);
            }
        }
    }

    static String getAppVersion(Context ctx) {
        String v;
        try {
            // The lookup uses the Java package of ctx's class as the package name. If that name is
            // not found, the version is "?".
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getClass().getPackage().getName(), PackageManager.GET_CONFIGURATIONS);
            v = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            v = "?";
        }
        return v;
    }
    static String getClientParameter(Context ctx) {
        // The version is appended directly after the fixed prefix before encoding, so version
        // "1.2" gives the prefix followed by "1.2".
        return API.encode("client", "JaNuna"+getAppVersion(ctx));
    }
}
