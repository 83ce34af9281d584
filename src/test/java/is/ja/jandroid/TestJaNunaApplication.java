/*
 * Prepares each test's app before JaNunaApplication.onCreate runs. It resets the app's static
 * singletons and caches by reflection, grants every permission the manifest requests, sets fixed
 * telephony ids, and picks a free local port for the lookup URL property that both StandIn and the
 * app read. As a TestLifecycleApplication it receives Robolectric's per-test callbacks, and only
 * afterTest does anything. The reflective helpers name classes and fields by string, so renaming
 * one of them makes every test fail here with an IllegalStateException.
 */
package is.ja.jandroid;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Collection;

import org.robolectric.TestLifecycleApplication;

/**
 * Robolectric creates this in place of the manifest's JaNunaApplication (its name with a Test
 * prefix). Before the app's own onCreate it does the device's part that Robolectric leaves out:
 * the manifest's permissions granted at install, a device id and a SIM subscriber id. It also
 * clears the app's process-wide instances first, since Robolectric keeps the app's classes, and
 * so their static fields, from one test to the next. After a test the info box is closed, so that
 * it doesn't go on repeating itself into the next.
 */
public class TestJaNunaApplication extends JaNunaApplication implements TestLifecycleApplication {

	@Override
	public void onCreate() {
		// Statics are cleared before anything else, so that super.onCreate and everything after it
		// build fresh instances.
		clearStatics();
		try {
			shadowOf(this).grantPermissions(getPackageManager()
					.getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Fixed values, so every test sees the same device and subscriber ids.
		shadowOf(tm).setDeviceId("356938035643809");
		shadowOf(tm).setSubscriberId("274011234567890");
		// Each test's lookups go to a port of its own (StandIn listens there), so that a lookup
		// still under way from the last test can't reach this one's stand-in.
		try (ServerSocket free = new ServerSocket(0)) {
			// Port 0 asks the system for any free port; the socket closes when the try ends,
			// leaving that port free for StandIn to bind.
			System.setProperty("jandroid.api.url", "http://127.0.0.1:" + free.getLocalPort() + "/mobileapp/search/");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		// The app's own onCreate runs last, so it sees the cleared statics, the granted
		// permissions and the new URL.
		super.onCreate();
	}

	@Override
	public void beforeTest(Method method) {
	}

	@Override
	public void prepareTest(Object test) {
	}

	@Override
	public void afterTest(Method method) {
		ResourceFactory.cancelToast();
	}

	private static void clearStatics() {
		Settings.setInstance(null);
		ResultDbAdapter.setInstance(null);
		set("is.ja.jandroid.ResultDbAdapter$DatabaseHelper", "instance", null);
		set("is.ja.log.LoggingServiceManager", "instance", null);
		set("is.ja.log.RequestQueueContainer", "mLoggingRequestQueue", null);
		set("is.ja.jandroid.AccountAccessor", "sInstance", null);
		set("is.ja.jandroid.ContactAccessor", "sInstance", null);
		set("is.ja.jandroid.HeaderProgressWheel", "spinner", null);
		set("is.ja.jandroid.HeaderProgressWheel", "count", 0);
		// All four of ConnectionChangeReceiver's static fields are reset.
		for (String field : new String[] {"proxy", "db", "api", "proxyWaitThread"}) {
			set("is.ja.jandroid.ConnectionChangeReceiver", field, null);
		}
		CallLogViewBinder.disableViewUpdate = false;
		// Animations left running by the last test would stop new ones from being driven: their
		// frame message went with that test's looper.
		com.nineoldandroids.animation.ValueAnimator.clearAllAnimations();
		((Collection<?>) get("is.ja.log.Analytics", "backlog")).clear();
	}

	private static Field field(String className, String name) throws ReflectiveOperationException {
		// getDeclaredField finds only fields declared by that exact class, not inherited ones;
		// setAccessible opens private fields to get and set.
		Field f = Class.forName(className).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static Object get(String className, String name) {
		try {
			// A null target reads a static field.
			return field(className, name).get(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void set(String className, String name, Object value) {
		try {
			field(className, name).set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
