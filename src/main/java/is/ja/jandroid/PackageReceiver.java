/*
 * After this app itself is replaced by an update, opens AboutActivity if the terms are not yet
 * accepted; updates of other packages are ignored.
 */
package is.ja.jandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PackageReceiver extends BroadcastReceiver {
	private final String TAG = "PackageReceiver";
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
			String packageName = intent.getData().getSchemeSpecificPart();
			if (packageName.equals(context.getPackageName())) {
				Context c = context.getApplicationContext();
				Settings settings = Settings.getInstance(c);
				if (!settings.getTermsAccepted()) {
					Intent i = new Intent(c, AboutActivity.class);   
					// NEW_TASK is required because the start comes from a receiver's context,
					// outside any activity.
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					c.startActivity(i);
				}
			}
		}
	}

}
