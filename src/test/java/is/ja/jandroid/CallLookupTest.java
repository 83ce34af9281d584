/*
 * Checks the lookups made for calls. DeviceHost feeds phone-state changes and outgoing calls to
 * the app, and StandIn runs the lookup server, whose received queries and headers the tests
 * inspect. Each test checks the caller toast, the stored Contact, the notification ticker and how
 * many lookups went out. RINGING, OFFHOOK and IDLE mirror DeviceHost's states, so call sequences
 * read plainly.
 */
package is.ja.jandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static is.ja.jandroid.DeviceHost.text;
import static is.ja.jandroid.DeviceHost.toast;
import static is.ja.jandroid.DeviceHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import is.ja.resultparser.Contact;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CallLookupTest {
	static final int RINGING = DeviceHost.RINGING;
	static final int OFFHOOK = DeviceHost.OFFHOOK;
	static final int IDLE = DeviceHost.IDLE;

	private DeviceHost device;
	private Application app;
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		device = new DeviceHost();
		app = device.app;
		Settings.getInstance(app).setTermsAccepted();
		server = StandIn.start();
	}

	@After
	public void tearDown() {
		StandIn.stop();
	}

	/** The stored call direction of the newest entry. */
	private Contact.CallDirection lastDirection() {
		Cursor c = ResultDbAdapter.getInstance(app).openForRead().fetchAllresults();
		c.moveToFirst();
		// last_inout holds the direction's ordinal, which is turned back into the enum by index.
		Contact.CallDirection d = Contact.CallDirection.values()[c.getInt(c.getColumnIndex("last_inout"))];
		c.close();
		return d;
	}

	private String notification() throws Exception {
		NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
		// The notification appears only after the call ends, so this waits for it and then returns
		// the first one's ticker text.
		waitFor(() -> shadowOf(nm).getAllNotifications().size() > 0);
		return shadowOf(nm).getAllNotifications().get(0).tickerText.toString();
	}

	@Test
	public void ringingCallIsLookedUpShownStoredAndNotified() throws Exception {
		device.phoneState(RINGING, "6991234");
		Toast toast = toast();
		assertEquals("Jón Sigurðsson", text(toast.getView(), R.id.name));
		assertEquals("Smiður", text(toast.getView(), R.id.occupation));
		assertEquals("699 1234", text(toast.getView(), R.id.numbers));
		assertEquals("Laugavegur 12", text(toast.getView(), R.id.address));
		assertEquals("101 Reykjavík", text(toast.getView(), R.id.post));
		assertEquals("6991234", server.getLookups().get(0).get("phone"));
		assertEquals("true", server.getLookupHeaders().get(0).get("in-call"));
		// The server received one query for the number, marked as in-call, with the app's user
		// agent.
		assertTrue(server.getLookupHeaders().get(0).get("User-Agent").startsWith("JAndroid/2.0 (1); "));
		assertEquals("Jón Sigurðsson", device.stored("6991234").getName());

		device.phoneState(IDLE, null);
		assertEquals("Jón Sigurðsson is calling", notification());
		// Never off hook: a missed call.
		waitFor(() -> lastDirection() == Contact.CallDirection.IN_MISSED);
	}

	@Test
	public void answeredCallOfARecentEntryIsTakenFromTheLogAWeekOldOneLookedUp() throws Exception {
		device.phoneState(RINGING, "5100100");
		toast();
		device.phoneState(OFFHOOK, "5100100");
		device.phoneState(IDLE, null);
		assertEquals("Brauð & Kökur ehf. is calling", notification());
		// Ringing, then off hook, then idle is an answered call and is stored as IN.
		assertEquals(Contact.CallDirection.IN, lastDirection());

		ShadowToast.reset();
		device.phoneState(RINGING, "5100100");
		assertEquals("Brauð & Kökur ehf.", text(toast().getView(), R.id.name));
		// A second ring for a fresh entry is served from the log, so the server still holds only
		// one query.
		assertEquals(1, server.getLookups().size());
		device.phoneState(IDLE, null);
		waitFor(() -> lastDirection() == Contact.CallDirection.IN_MISSED);

		Contact week = device.stored("5100100");
		// 7 * 24 * 3600 * 1000 is 604,800,000 ms, and the extra 1000 makes the entry just over a
		// week old, which forces a new lookup.
		week.setLastUpdated(System.currentTimeMillis() - 7 * 24 * 3600 * 1000L - 1000);
		ResultDbAdapter.getInstance(app).save(week, false);
		device.phoneState(RINGING, "5100100");
		waitFor(() -> server.getLookups().size() == 2);
	}

	@Test
	public void outgoingCallIsLookedUpUnlessTurnedOff() throws Exception {
		device.outgoingCall("8201234");
		waitFor(() -> device.stored("8201234") != null);
		device.phoneState(OFFHOOK, null);
		device.phoneState(IDLE, null);
		assertEquals("Calling Guðrún Ólafsdóttir", notification());
		assertEquals(Contact.CallDirection.OUT, lastDirection());
		assertEquals("8201234", server.getLookups().get(0).get("phone"));

		Settings.getInstance(app).setLookupOutgoingActive(null, false);
		device.outgoingCall("6601234");
		// settled lets pending work finish, so a missing entry and a single query really mean the
		// outgoing lookup was skipped.
		device.settled();
		assertNull(device.stored("6601234"));
		assertEquals(1, server.getLookups().size());
	}

	@Test
	public void unknownAndSecretNumbersAreStoredAsSuch() throws Exception {
		device.phoneState(RINGING, "4441234");
		waitFor(() -> device.stored("4441234") != null);
		// An unknown number is stored with error 4000 and a fixed name.
		assertEquals(4000, device.stored("4441234").getErrorCode());
		assertEquals("Unknown number", device.stored("4441234").getName());
		device.phoneState(IDLE, null);
		notification();

		device.phoneState(RINGING, null);
		waitFor(() -> device.stored("") != null);
		assertEquals("Secret number", device.stored("").getName());
		// The hidden caller is stored without a server query, so the count stays at one.
		assertEquals(1, server.getLookups().size());
	}

	@Test
	public void nothingIsLookedUpWhenOffNotAcceptedOrInContacts() throws Exception {
		// Three gates are checked in turn: the client is turned off, the number is in phone
		// contacts while contact lookup is off, and the settings are wiped.
		Settings.getInstance(app).setClientActive(null, false);
		device.phoneState(RINGING, "6991234");
		device.settled();
		Settings.getInstance(app).setClientActive(null, true);
		Settings.getInstance(app).setLookupPhoneContactsActive(null, false);
		boolean[] closed = {false};
		// The fake contacts cursor reports a match for the number, and the app must close it after
		// checking.
		shadowOf(app.getContentResolver()).setCursor(Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI, "7771234"), new BaseCursor() {
					@Override
					public boolean moveToFirst() {
						return true;
					}

					@Override
					public void close() {
						closed[0] = true;
					}
				});
		device.phoneState(RINGING, "7771234");
		device.settled();
		assertTrue("the contacts cursor is closed", closed[0]);
		// Clearing the settings file also drops the accepted terms.
		app.getSharedPreferences(Settings.SETTINGS_FILE, Context.MODE_PRIVATE).edit().clear().commit();
		device.phoneState(RINGING, "8201234");
		device.settled();
		assertEquals(0, server.getLookups().size());
		assertEquals(0, device.entries());
	}

	@Test
	public void lookupGoesOutWithoutASubscriberIdAndWithoutAContext() throws Exception {
		// No SIM: the subscriber id is null.
		shadowOf((TelephonyManager) app.getSystemService(Application.TELEPHONY_SERVICE)).setSubscriberId(null);
		device.phoneState(RINGING, "6991234");
		assertEquals("Jón Sigurðsson", text(toast().getView(), R.id.name));
		// A missing subscriber id goes out as an empty field.
		assertEquals("", server.getLookups().get(0).get("imsi"));
		// TestAPIQuery's API, made without a context
		assertEquals("Jón Sigurðsson", new API().lookup("6991234", true, Contact.CallDirection.IN).getName());
		assertEquals("", server.getLookups().get(1).get("imei"));
	}

	@Test
	public void onlyTheEmulatorsDeviceIdOfZerosPicksTheStagingAddress() {
		android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "3f2a9c71d04e8b65");
		// The property is cleared so that API picks its own address from the device id, and the
		// finally block puts it back; the last two API log lines are then compared.
		String lookupUrl = System.clearProperty("jandroid.api.url");
		try {
			TelephonyManager tm = (TelephonyManager) app.getSystemService(Application.TELEPHONY_SERVICE);
			shadowOf(tm).setDeviceId("012345678901234");
			new API(app);
			shadowOf(tm).setDeviceId("000000000000000");
			new API(app);
		} finally {
			System.setProperty("jandroid.api.url", lookupUrl);
		}
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(API.TAG);
		assertEquals("API URL: https://api.lookup.example/mobileapp/search/", logs.get(logs.size() - 2).msg);
		assertEquals("API URL: http://staging.api.lookup.example/mobileapp/search/", logs.get(logs.size() - 1).msg);
	}

	@Test
	public void lookupFailingDuringTheCallIsRetriedAfterIt() throws Exception {
		StandIn.stop();
		device.phoneState(RINGING, "6601234");
		// With the server down, the ring shows a no-network toast and stores error 1001.
		Toast toast = toast();
		assertEquals("No network connection", text(toast.getView(), R.id.name));
		assertEquals(1001, device.stored("6601234").getErrorCode());

		server = StandIn.start();
		// Restarting the server before idle shows that the failed lookup is retried when the call
		// ends, marked as not in-call, and updates the same entry.
		device.phoneState(IDLE, null);
		waitFor(() -> device.stored("6601234").getErrorCode() == 0);
		assertEquals("Sigríður Magnúsdóttir", device.stored("6601234").getName());
		assertEquals(1, device.entries());
		assertEquals("Sigríður Magnúsdóttir is calling", notification());
		assertEquals("false", server.getLookupHeaders().get(0).get("in-call"));
	}

	@Test
	public void resultToastEndsTheProgressToastsRepeats() throws Exception {
		// A progress toast is shown, then the result toast. After one second the shown toasts are
		// cleared, and every toast from the next four seconds must be the result, which proves the
		// repeating progress toast stopped.
		ResourceFactory.getInstance().getToastMaster().display(app.getString(R.string.no_network), "6991234");
		Contact result = new Contact();
		result.setNafn("Jón Sigurðsson");
		ResourceFactory.displayToast(result);
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(1000);
		ShadowToast.reset();
		Thread.sleep(4000);
		ResourceFactory.cancelToast();
		assertTrue(ShadowToast.shownToastCount() > 0);
		for (Toast toast : shadowOf(app).getShownToasts()) {
			assertEquals("Jón Sigurðsson", text(toast.getView(), R.id.name));
		}
	}

	@Test
	public void connectivityChangeRetriesConnectionErrors() throws Exception {
		APICallbackHandler errors = new APICallbackHandler(null, app);
		errors.handleError("6991234", Contact.CallDirection.IN, false, false, 0, false,
				new is.ja.resultparser.JaLookupException(1001));
		errors.handleError("5551234", Contact.CallDirection.OUT, false, false, 0, false,
				new is.ja.resultparser.JaLookupException(1003));
		// One connectivity broadcast retries entries with both error codes and in both directions,
		// and keeps exactly two entries.
		device.broadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		waitFor(() -> device.stored("6991234").getErrorCode() == 0 && device.stored("5551234").getErrorCode() == 0);
		assertEquals("Jón Sigurðsson", device.stored("6991234").getName());
		assertEquals("Guðrún Ólafsdóttir", device.stored("5551234").getName());
		assertEquals(2, device.entries());
	}
}
