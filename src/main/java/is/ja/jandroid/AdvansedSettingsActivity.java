/*
 * An empty Activity subclass that adds no behaviour of its own.
 */
package is.ja.jandroid;

import android.app.Activity;

public class AdvansedSettingsActivity extends Activity {
}
