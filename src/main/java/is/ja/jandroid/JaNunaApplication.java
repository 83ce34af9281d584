/*
 * On process start, sets up logging with the subscriber ID, initialises ResourceFactory and stores
 * the app's version name and code in static fields of LookupNameService.
 */
package is.ja.jandroid;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import is.ja.log.LogConst;
import is.ja.log.LoggingServiceManager;

public class JaNunaApplication extends Application {
	
	@Override
	public void onCreate() {
		super.onCreate();
		LoggingServiceManager.init(getApplicationContext(), getImsi(), LogConst.VERSION, "Ja Núna for Android");
		ResourceFactory.init(this);
		LookupNameService.APP_VERSION = Util.getAppVersion(this);
		try {
			LookupNameService.APP_CODE = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// The code stays 0.
		}
    }
	
	/**
	 * Polls up to 10 times and stops once the ID has at least 13 characters; a null result becomes
	 * empty, so a short or empty string can still be returned.
	 */
	private String getImsi() {
		int tries = 10;
		String imsi = "";
		TelephonyManager manager = (TelephonyManager) getApplicationContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Retry a few times until a complete IMSI is available
		while(imsi.length() < 13  && tries-- > 0) {
			imsi = manager.getSubscriberId();
			if (imsi == null) {
				imsi = "";
			}
		}
		
		return imsi;
	}

}
