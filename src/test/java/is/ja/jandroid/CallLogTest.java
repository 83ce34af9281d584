/*
 * Drives CallLogActivity under Robolectric. Each test seeds calls through DeviceHost with StandIn
 * serving lookups, opens the activity, and waits for the expected rows. It then taps, drags or
 * long-presses rows through Gestures and checks views, started intents, dialogs, toasts and stored
 * contacts. open counts laid-out children, and the tall h1000dp screen keeps every row among them.
 */
package is.ja.jandroid;

import static is.ja.jandroid.DeviceHost.text;
import static is.ja.jandroid.DeviceHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import is.ja.resultparser.Contact;
import is.ja.resultparser.JaLookupException;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The call log's entries, as a user sees them and acts on them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class CallLogTest {
	private DeviceHost device;
	private CallLogActivity log;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		device = new DeviceHost();
		// Lookups happen only once the terms are accepted, as the lookup tests show by clearing
		// the settings.
		Settings.getInstance(device.app).setTermsAccepted();
		StandIn.start();
	}

	@After
	public void tearDown() {
		StandIn.stop();
	}

	/**
	 * Builds and resumes a fresh activity, then waits until exactly the given number of rows is
	 * laid out, because rows appear only after the list's data loads.
	 */
	private void open(int entries) throws Exception {
		log = Robolectric.buildActivity(CallLogActivity.class).setup().get();
		list = log.getListView();
		waitFor(() -> list.getChildCount() == entries);
	}

	/**
	 * The child index matches the list position only while the list is unscrolled, which every row
	 * fitting on screen ensures.
	 */
	private View row(int i) {
		return list.getChildAt(i);
	}

	private static boolean shown(View row, int id) {
		return row.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Lets the panel's expand or collapse animation run. */
	private static void animate() {
		// Advances the main looper's clock by 500 ms so that delayed posts up to then run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private Intent started() {
		return shadowOf(log).getNextStartedActivity();
	}

	private static Dialog dialog() {
		// Idles first, so a dialog posted to the main looper exists before the latest one is read;
		// the result is null if no dialog was shown.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	private static String toastText() {
		// Works only for toasts whose custom view contains R.id.text.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
	}

	/**
	 * Stores an entry as a failed lookup with code 1001 by calling APICallbackHandler directly,
	 * with no request made; rows show this code as a connection error.
	 */
	private void connectionError(String number) {
		new APICallbackHandler(null, device.app).handleError(number, Contact.CallDirection.IN, false, false, 0, false,
				new JaLookupException(1001));
	}

	@Test
	public void rowsShowWhatTheBinderBinds() throws Exception {
		device.missedCall("6991234");
		device.outgoingCall("5100100");
		waitFor(() -> device.stored("5100100") != null);
		device.phoneState(DeviceHost.OFFHOOK, null);
		device.phoneState(DeviceHost.IDLE, null);
		connectionError("7771234");
		// Rows are newest first, so the error entry is row 0, the outgoing call row 1, and the
		// missed call row 2.
		open(3);
		View error = row(0);
		assertTrue(shown(error, R.id.error));
		assertEquals("Unable to contact the server", text(error, R.id.error));
		assertEquals("777 1234", text(error, R.id.this_number));
		View out = row(1);
		assertEquals("Brauð & Kökur ehf.", text(out, R.id.name));
		assertEquals(log.getResources().getColor(R.color.greyJa), ((TextView) out.findViewById(R.id.name)).getCurrentTextColor());
		assertTrue(shown(out, R.id.outgoing));
		assertEquals("Suðurlandsbraut 8, ", text(out, R.id.address));
		assertEquals("108 Reykjavík", text(out, R.id.post));
		View missed = row(2);
		// Outgoing names use greyJa and missed names use red.
		assertEquals(log.getResources().getColor(R.color.red), ((TextView) missed.findViewById(R.id.name)).getCurrentTextColor());
		assertEquals("Smiður", text(missed, R.id.occupation2));
		assertTrue(shown(missed, R.id.occupation2) && !shown(missed, R.id.occupation));
		assertEquals("699 1234", text(missed, R.id.this_number));
		assertTrue(!shown(missed, R.id.outgoing) && !shown(missed, R.id.error));
		// A call made moments ago shows its time as H:mm or HH:mm.
		assertTrue(text(missed, R.id.date).matches("\\d{1,2}:\\d\\d"));
	}

	@Test
	public void rowWithoutOccupationIsShown() throws Exception {
		device.missedCall("6991234");
		Contact stored = device.stored("6991234");
		// The entry is saved again without an occupation, to check that such a row still binds its
		// name.
		stored.setOccupation(null);
		ResultDbAdapter.getInstance(device.app).save(stored, false);
		open(1);
		assertEquals("Jón Sigurðsson", text(row(0), R.id.name));
	}

	@Test
	public void tapOpensAndClosesTheRowsPanel() throws Exception {
		device.missedCall("6991234");
		device.missedCall("4441234");
		// A null number is a hidden caller, which is stored as a secret number.
		device.missedCall(null);
		open(3);
		// Newest first: the hidden caller, then the unknown number, then the known person.
		View secret = row(0), unknown = row(1), person = row(2);
		Gestures.tap(log, person);
		animate();
		assertTrue(shown(person, R.id.expanded_info));
		for (int id : new int[] {R.id.call_btn, R.id.sms_btn, R.id.save_btn, R.id.more_btn, R.id.deleteBtn}) {
			assertTrue(shown(person, id));
		}
		Gestures.tap(log, person);
		animate();
		assertTrue(!shown(person, R.id.expanded_info));

		Gestures.tap(log, unknown);
		animate();
		// Opening another row closes the one opened before. An unknown number offers call but not
		// more, and a secret number offers only delete among the buttons checked.
		assertTrue(shown(unknown, R.id.call_btn) && !shown(unknown, R.id.more_btn));
		Gestures.tap(log, secret);
		animate();
		assertTrue(!shown(unknown, R.id.expanded_info) && shown(secret, R.id.expanded_info));
		assertTrue(!shown(secret, R.id.call_btn) && !shown(secret, R.id.sms_btn) && shown(secret, R.id.deleteBtn));
	}

	@Test
	public void swipesAndButtonsCallOrText() throws Exception {
		device.missedCall("6991234");
		device.missedCall("5100100");
		device.missedCall(null);
		open(3);
		// A drag from 0.1 to 0.9 of the row starts a call, and the reverse drag starts a text
		// message.
		Gestures.drag(log, row(2), 0.1f, 0.9f);
		Intent call = started();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:6991234", call.getDataString());
		Gestures.drag(log, row(2), 0.9f, 0.1f);
		assertEquals("sms:6991234", started().getDataString());

		Gestures.tap(log, row(1));
		row(1).findViewById(R.id.call_btn).performClick();
		Dialog select = dialog();
		ListView numbers = (ListView) select.findViewById(R.id.number_list);
		// This contact has two numbers, so calling asks which one; item 1 dials the second,
		// formatted number.
		assertEquals(2, numbers.getCount());
		shadowOf(numbers).performItemClick(1);
		assertEquals("tel:510 0101", started().getDataString());

		Gestures.drag(log, row(0), 0.1f, 0.9f);
		// On a secret number the drag starts nothing and shows a toast instead.
		assertNull(started());
		assertEquals("Cannot call secret number.", toastText());
	}

	@Test
	public void saveWritesTheContactAndTheNewName() throws Exception {
		device.missedCall("4441234");
		device.missedCall("6991234");
		open(2);
		// A long press opens the save dialog. An unknown number starts with an empty name, and the
		// entered name is stored trimmed.
		Gestures.longPress(log, row(1));
		Dialog save = dialog();
		EditText name = (EditText) save.findViewById(R.id.contact);
		assertEquals("", name.getText().toString());
		name.setText(" Nýr Maður ");
		save.findViewById(R.id.ok).performClick();
		waitFor(() -> "Nýr Maður".equals(device.stored("4441234").getName()));
		// The new name must also reach the contacts provider as a batch operation.
		assertTrue(shadowOf(device.app.getContentResolver())
				.getContentProviderOperations(ContactsContract.AUTHORITY).toString().contains("Nýr Maður"));
		// The row rebinds with the new name once the stored entry changes.
		waitFor(() -> "Nýr Maður".equals(text(row(1), R.id.name)));

		Gestures.tap(log, row(0));
		row(0).findViewById(R.id.save_btn).performClick();
		save = dialog();
		assertEquals("Jón Sigurðsson", ((EditText) save.findViewById(R.id.contact)).getText().toString());
		assertTrue(Screens.visibleText(save.getWindow().getDecorView()).contains("699 1234"));
		// Counting operations before cancel shows that cancel writes nothing to contacts and
		// leaves the stored name unchanged.
		int ops = shadowOf(device.app.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY).size();
		save.findViewById(R.id.cancel).performClick();
		assertEquals(ops, shadowOf(device.app.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY).size());
		assertEquals("Jón Sigurðsson", device.stored("6991234").getName());
	}

	@Test
	public void deleteAsksThenRemovesTheEntry() throws Exception {
		device.missedCall("6991234");
		device.missedCall("5100100");
		open(2);
		Gestures.tap(log, row(1));
		row(1).findViewById(R.id.deleteBtn).performClick();
		Dialog confirm = dialog();
		assertTrue(Screens.visibleText(confirm.getWindow().getDecorView()).contains("Delete 'Jón Sigurðsson'?"));
		confirm.findViewById(R.id.cancel).performClick();
		// Cancel in the confirm dialog removes nothing.
		assertEquals(2, device.entries());

		Gestures.tap(log, row(0));
		row(0).findViewById(R.id.deleteBtn).performClick();
		dialog().findViewById(R.id.ok).performClick();
		animate();
		// The list count drops right after the animation, before the stored entry is gone; the
		// waits then confirm both the store and the reloaded list.
		assertEquals(1, list.getCount());
		waitFor(() -> device.entries() == 1 && device.stored("5100100") == null);
		waitFor(() -> list.getCount() == 1 && "Jón Sigurðsson".equals(text(row(0), R.id.name)));
	}

	@Test
	public void moreOpensTheDirectoryPage() throws Exception {
		device.missedCall("6991234");
		device.missedCall("5100100");
		open(2);
		Gestures.tap(log, row(1));
		row(1).findViewById(R.id.more_btn).performClick();
		Intent person = started();
		assertEquals(Intent.ACTION_VIEW, person.getAction());
		// Passing the URL as the assertion message shows it if the check fails. A person's page is
		// a search by number, while the business row opens its own page.
		assertTrue(person.getDataString(), person.getDataString().startsWith("http://directory.example/?q=6991234&client=JaNuna"));
		Gestures.tap(log, row(0));
		row(0).findViewById(R.id.more_btn).performClick();
		assertTrue(started().getDataString().startsWith("http://directory.example/braud-og-kokur/?client="));
	}

	@Test
	public void tapOnAConnectionErrorLooksItUpAgain() throws Exception {
		connectionError("6991234");
		connectionError("8201234");
		open(2);
		// Tapping one error row looks up every entry that has an error, not only the tapped one,
		// and updates them in place without adding entries.
		Gestures.tap(log, row(1));
		waitFor(() -> device.stored("6991234").getErrorCode() == 0 && device.stored("8201234").getErrorCode() == 0);
		waitFor(() -> "Jón Sigurðsson".equals(text(row(1), R.id.name)) && !shown(row(1), R.id.error));
		assertEquals(2, device.entries());
	}

	@Test
	public void headerSpinnerHidesItself20sAfterEachStart() throws Exception {
		open(0);
		View spinner = log.findViewById(R.id.hdr_lookup_spinner);
		HeaderProgressWheel.start();
		// Start, stop, start: the hide must be timed from the last start.
		HeaderProgressWheel.stop();
		HeaderProgressWheel.start();
		assertTrue(spinner.isShown());
		// Sleeps in real time and idles the main looper every 100 ms, giving up after 25 s; the
		// spinner must hide within that window, 20 s after the second start.
		for (long end = System.currentTimeMillis() + 25000; spinner.isShown() && System.currentTimeMillis() < end; ) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(!spinner.isShown());
	}

	@Test
	public void optionsMenuLooksUpClearsAndOpensScreens() throws Exception {
		device.missedCall("6991234");
		open(1);
		assertTrue(log.findViewById(R.id.menu).performClick());
		shadowOf(log).clickMenuItem(R.id.lookup);
		Dialog prompt = dialog();
		((EditText) prompt.findViewById(R.id.contact)).setText(" Jón ");
		prompt.findViewById(R.id.ok).performClick();
		// The query is trimmed and percent-encoded as UTF-8 in the URL.
		assertTrue(started().getDataString().startsWith("http://directory.example/?q=J%C3%B3n&client="));

		shadowOf(log).clickMenuItem(R.id.settings);
		assertEquals(SettingsActivity.class.getName(), started().getComponent().getClassName());
		shadowOf(log).clickMenuItem(R.id.about);
		assertEquals(AboutActivity.class.getName(), started().getComponent().getClassName());

		shadowOf(log).clickMenuItem(R.id.clear_log);
		dialog().findViewById(R.id.ok).performClick();
		// After clear_log is confirmed, both the store and the list must become empty.
		waitFor(() -> device.entries() == 0 && list.getCount() == 0);
		ShadowDialog.reset();
		shadowOf(log).clickMenuItem(R.id.clear_log);
		// With the log empty, clear_log shows no dialog; reset removes the earlier dialog, so null
		// proves that no new one appeared.
		assertNull(dialog());
	}
}
