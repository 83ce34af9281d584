package is.ja.jandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import is.ja.resultparser.Contact;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CallLookupTest {
	static final int RINGING = TelephonyManager.CALL_STATE_RINGING;
	static final int OFFHOOK = TelephonyManager.CALL_STATE_OFFHOOK;
	static final int IDLE = TelephonyManager.CALL_STATE_IDLE;

	private Application app;
	private StandInServer server;
	private ServiceController<LookupNameService> service;
	private int startId;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Settings.getInstance(app).setTermsAccepted();
		server = StandIn.start();
	}

	@After
	public void tearDown() {
		StandIn.stop();
	}

	/** The phone's state changes and the system broadcasts it. */
	private void phoneState(int state, String number) {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Application.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(state, number);
		String s = state == RINGING ? TelephonyManager.EXTRA_STATE_RINGING
				: state == OFFHOOK ? TelephonyManager.EXTRA_STATE_OFFHOOK : TelephonyManager.EXTRA_STATE_IDLE;
		broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, s)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
	}

	private void outgoingCall(String number) {
		broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
	}

	/** Delivers a broadcast to the manifest's receivers and runs the lookup service they start. */
	void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			if (started.getComponent().getClassName().equals(LookupNameService.class.getName())) {
				// A service that stopped itself is gone: the next start makes a new one.
				if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
					service = Robolectric.buildService(LookupNameService.class, started).create();
				}
				service.withIntent(started).startCommand(0, ++startId);
			}
		}
	}

	/** Waits until the lookup service's state machine has taken every event given to it. */
	private void settled() throws Exception {
		java.lang.reflect.Field q = LookupNameService.class.getDeclaredField("q");
		q.setAccessible(true);
		waitFor(() -> ((is.ja.jandroid.stateMachine.EventQueue) q.get(service.get())).isEmpty());
		Thread.sleep(300);
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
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

	private Contact stored(String number) {
		return ResultDbAdapter.getInstance(app).openForRead().getContactSetNumber(number);
	}

	/** The stored call direction of the newest entry. */
	private Contact.CallDirection lastDirection() {
		Cursor c = ResultDbAdapter.getInstance(app).openForRead().fetchAllresults();
		c.moveToFirst();
		Contact.CallDirection d = Contact.CallDirection.values()[c.getInt(c.getColumnIndex("last_inout"))];
		c.close();
		return d;
	}

	private String notification() throws Exception {
		NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(nm).getAllNotifications().size() > 0);
		return shadowOf(nm).getAllNotifications().get(0).tickerText.toString();
	}

	private Toast toast() throws Exception {
		waitFor(() -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getLatestToast();
	}

	@Test
	public void ringingCallIsLookedUpShownStoredAndNotified() throws Exception {
		phoneState(RINGING, "6991234");
		Toast toast = toast();
		assertEquals("Jón Sigurðsson", text(toast.getView(), R.id.name));
		assertEquals("Smiður", text(toast.getView(), R.id.occupation));
		assertEquals("699 1234", text(toast.getView(), R.id.numbers));
		assertEquals("Laugavegur 12", text(toast.getView(), R.id.address));
		assertEquals("101 Reykjavík", text(toast.getView(), R.id.post));
		assertEquals("6991234", server.getLookups().get(0).get("phone"));
		assertEquals("Jón Sigurðsson", stored("6991234").getName());

		phoneState(IDLE, null);
		assertEquals("Jón Sigurðsson is calling", notification());
		// Never off hook: a missed call.
		waitFor(() -> lastDirection() == Contact.CallDirection.IN_MISSED);
	}

	@Test
	public void answeredCallOfARecentEntryIsTakenFromTheLog() throws Exception {
		phoneState(RINGING, "5100100");
		toast();
		phoneState(OFFHOOK, "5100100");
		phoneState(IDLE, null);
		assertEquals("Brauð & Kökur ehf. is calling", notification());
		assertEquals(Contact.CallDirection.IN, lastDirection());

		ShadowToast.reset();
		phoneState(RINGING, "5100100");
		assertEquals("Brauð & Kökur ehf.", text(toast().getView(), R.id.name));
		assertEquals(1, server.getLookups().size());
	}

	@Test
	public void outgoingCallIsLookedUpUnlessTurnedOff() throws Exception {
		outgoingCall("8201234");
		waitFor(() -> stored("8201234") != null);
		phoneState(OFFHOOK, null);
		phoneState(IDLE, null);
		assertEquals("Calling Guðrún Ólafsdóttir", notification());
		assertEquals(Contact.CallDirection.OUT, lastDirection());
		assertEquals("8201234", server.getLookups().get(0).get("phone"));

		Settings.getInstance(app).setLookupOutgoingActive(null, false);
		outgoingCall("6601234");
		settled();
		assertNull(stored("6601234"));
		assertEquals(1, server.getLookups().size());
	}

	@Test
	public void unknownAndSecretNumbersAreStoredAsSuch() throws Exception {
		phoneState(RINGING, "4441234");
		waitFor(() -> stored("4441234") != null);
		assertEquals(4000, stored("4441234").getErrorCode());
		assertEquals("Unknown number", stored("4441234").getName());
		phoneState(IDLE, null);
		notification();

		phoneState(RINGING, null);
		waitFor(() -> stored("") != null);
		assertEquals("Secret number", stored("").getName());
		assertEquals(1, server.getLookups().size());
	}

	@Test
	public void nothingIsLookedUpWhenOffNotAcceptedOrInContacts() throws Exception {
		Settings.getInstance(app).setClientActive(null, false);
		phoneState(RINGING, "6991234");
		settled();
		Settings.getInstance(app).setClientActive(null, true);
		Settings.getInstance(app).setLookupPhoneContactsActive(null, false);
		shadowOf(app.getContentResolver()).setCursor(Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI, "7771234"), new BaseCursor() {
					@Override
					public boolean moveToFirst() {
						return true;
					}
				});
		phoneState(RINGING, "7771234");
		settled();
		app.getSharedPreferences(Settings.SETTINGS_FILE, 0).edit().clear().commit();
		phoneState(RINGING, "8201234");
		settled();
		assertEquals(0, server.getLookups().size());
		assertEquals(0, ResultDbAdapter.getInstance(app).openForRead().getAllresultsCount());
	}

	@Test
	public void lookupFailingDuringTheCallIsRetriedAfterIt() throws Exception {
		StandIn.stop();
		phoneState(RINGING, "6601234");
		Toast toast = toast();
		assertEquals("No network connection", text(toast.getView(), R.id.name));
		assertEquals(1001, stored("6601234").getErrorCode());

		server = StandIn.start();
		phoneState(IDLE, null);
		waitFor(() -> stored("6601234").getErrorCode() == 0);
		assertEquals("Sigríður Magnúsdóttir", stored("6601234").getName());
		assertEquals(1, ResultDbAdapter.getInstance(app).openForRead().getAllresultsCount());
		assertEquals("Sigríður Magnúsdóttir is calling", notification());
	}

	@Test
	public void connectivityChangeRetriesConnectionErrors() throws Exception {
		APICallbackHandler errors = new APICallbackHandler(null, app);
		errors.handleError("6991234", Contact.CallDirection.IN, false, false, 0, false,
				new is.ja.resultparser.JaLookupException(1001));
		errors.handleError("5551234", Contact.CallDirection.OUT, false, false, 0, false,
				new is.ja.resultparser.JaLookupException(1003));
		broadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		waitFor(() -> stored("6991234").getErrorCode() == 0 && stored("5551234").getErrorCode() == 0);
		assertEquals("Jón Sigurðsson", stored("6991234").getName());
		assertEquals("Guðrún Ólafsdóttir", stored("5551234").getName());
		assertEquals(2, ResultDbAdapter.getInstance(app).openForRead().getAllresultsCount());
	}
}
