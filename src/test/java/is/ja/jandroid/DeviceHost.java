/*
 * Drives the app under Robolectric the way a phone would. It sets the shadow telephony call state
 * and sends the matching broadcast, delivers each broadcast to the manifest's receivers, and then
 * starts the lookup service they asked for, reusing one ServiceController until that service stops
 * itself. Tests cause lookups with phoneState, outgoingCall or missedCall, then read results with
 * waitFor, settled, stored or entries. waitFor polls for up to ten seconds and idles the main
 * looper between polls, so work posted to the main thread runs while the test waits.
 */
package is.ja.jandroid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import is.ja.jandroid.stateMachine.EventQueue;
import is.ja.resultparser.Contact;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/**
 * The device's part that Robolectric leaves to the test: the phone's state and its broadcasts,
 * delivered to the manifest's receivers, and the lookup service they start, run as Android runs
 * it (one instance until it stops itself).
 */
class DeviceHost {
	/**
	 * Short names for the telephony call states that tests pass to phoneState.
	 */
	static final int RINGING = TelephonyManager.CALL_STATE_RINGING;
	static final int OFFHOOK = TelephonyManager.CALL_STATE_OFFHOOK;
	static final int IDLE = TelephonyManager.CALL_STATE_IDLE;

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Controller of the current service instance: null until the first start, and replaced once
	 * that instance has stopped itself.
	 */
	private ServiceController<LookupNameService> service;
	/**
	 * Increases over every start, so each startCommand gets a new id, as it would on a device.
	 */
	private int startId;

	void phoneState(int state, String number) {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Application.TELEPHONY_SERVICE);
		// The shadow state is set before the broadcast, so a receiver that asks TelephonyManager
		// sees the same state the intent carries.
		shadowOf(tm).setCallState(state, number);
		// RINGING maps to EXTRA_STATE_RINGING and OFFHOOK to EXTRA_STATE_OFFHOOK; any other int,
		// including an unknown one, becomes EXTRA_STATE_IDLE.
		String s = state == RINGING ? TelephonyManager.EXTRA_STATE_RINGING
				: state == OFFHOOK ? TelephonyManager.EXTRA_STATE_OFFHOOK : TelephonyManager.EXTRA_STATE_IDLE;
		broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, s)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
	}

	void outgoingCall(String number) {
		broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
	}

	/** A missed call from number, looked up to its end. */
	void missedCall(String number) throws Exception {
		phoneState(RINGING, number);
		// A call without a number is stored as a secret number, under "".
		waitFor(() -> stored(number == null ? "" : number) != null);
		// Ending the call is what should raise the missed-call notification; cancelling everything
		// afterwards leaves the manager empty for the next check.
		phoneState(IDLE, null);
		NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(nm).getAllNotifications().size() > 0);
		nm.cancelAll();
	}

	/** Delivers a broadcast to the manifest's receivers and runs the lookup service they start. */
	void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		// Receivers run on the main looper, so idling it delivers the broadcast and records their
		// startService calls before the loop below reads them.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started;
		// Takes every recorded start; starts of other services are taken and dropped, so none is
		// left queued for a later call.
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			if (started.getComponent().getClassName().equals(LookupNameService.class.getName())) {
				// A service that stopped itself is gone: the next start makes a new one.
				if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
					service = Robolectric.buildService(LookupNameService.class, started).create();
				}
				// Each start goes to the same live instance with its own intent, the way Android
				// delivers repeated starts to a running service.
				service.withIntent(started).startCommand(0, ++startId);
			}
		}
	}

	/** Waits until the lookup service's state machine has taken every event given to it. */
	void settled() throws Exception {
		// Reads the service's private queue by reflection; a service must have been started first,
		// otherwise service is null here.
		Field q = LookupNameService.class.getDeclaredField("q");
		q.setAccessible(true);
		waitFor(() -> ((EventQueue) q.get(service.get())).isEmpty());
		// An empty queue only means the last event was taken, so the fixed pause gives it time to
		// be handled before the test reads results.
		Thread.sleep(300);
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is ten seconds. A condition that is already true returns at once, and the
		// first check after the deadline fails with "timed out".
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	Contact stored(String number) {
		// Callers treat a null result as "not stored yet", as missedCall does while it waits.
		return ResultDbAdapter.getInstance(app).openForRead().getContactSetNumber(number);
	}

	int entries() {
		return ResultDbAdapter.getInstance(app).openForRead().getAllresultsCount();
	}

	static Toast toast() throws Exception {
		// Waits up to ten seconds for any toast to appear, then returns the latest one.
		waitFor(() -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getLatestToast();
	}
}
