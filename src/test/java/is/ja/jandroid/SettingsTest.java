/*
 * Works the settings screen through taps and activity lifecycle calls, then checks both the stored
 * Settings values and their effects elsewhere. These include the events logged under the
 * EasyTracker tag, the account list and the account a saved contact goes under, the number forms
 * saved with the contact, the compact toast and the option that simulates lookup errors. Every
 * test begins with terms accepted and a fresh DeviceHost. Tests that run lookups start StandIn,
 * and tearDown stops it so no server outlives its test.
 */
package is.ja.jandroid;

import static is.ja.jandroid.DeviceHost.text;
import static is.ja.jandroid.DeviceHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The settings screen as its user works it, and what its options change elsewhere in the app. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private DeviceHost device;
	private Application app;
	private Settings settings;

	@Before
	public void setUp() {
		device = new DeviceHost();
		app = device.app;
		settings = Settings.getInstance(app);
		settings.setTermsAccepted();
	}

	@After
	public void tearDown() {
		StandIn.stop();
	}

	/** The actions of the events sent to the analytics tracker. */
	private static List<String> events() {
		List<String> out = new ArrayList<String>();
		for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("EasyTracker")) {
			// Each message is cut down to the text between "&ea=" and the next comma, so
			// "…&ea=settings-x,…" becomes "settings-x"; a message without that pattern is kept
			// whole, because replaceAll then matches nothing.
			out.add(i.msg.replaceAll(".*&ea=([^,]*),.*", "$1"));
		}
		return out;
	}

	@Test
	public void optionsShowTheirValuesToggleAndLogChanges() {
		// Presets outgoing lookup off and country code on, so the screen opens with a mix of
		// states; the other boxes show their defaults.
		settings.setLookupOutgoingActive(null, false);
		settings.setStoreCountryCode(null, true);
		ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
		SettingsActivity a = c.get();
		CheckBox active = a.findViewById(R.id.clientActiveCheck), outgoing = a.findViewById(R.id.clientLookupOutgoingActiveCheck),
				contacts = a.findViewById(R.id.clientLookupPhoneContactsCheck), countryCode = a.findViewById(R.id.storeCountryCode),
				small = a.findViewById(R.id.useSmallToast);
		assertTrue(active.isChecked() && !outgoing.isChecked() && contacts.isChecked() && countryCode.isChecked() && !small.isChecked());

		// A tap on a box lands on its row, whose handler toggles the box and stores it.
		Gestures.tap(a, outgoing);
		Gestures.tap(a, countryCode);
		((View) small.getParent()).performClick();
		assertTrue(outgoing.isChecked() && settings.getLookupOutgoingActive());
		assertTrue(!countryCode.isChecked() && !settings.getStoreCountryCode());
		assertTrue(small.isChecked() && settings.getUseSmallToast());

		// Turning lookup off dims to 0.4 alpha and disables the rows that depend on it, while the
		// country-code row stays enabled and opaque.
		Gestures.tap(a, active);
		assertFalse(active.isChecked() || settings.getClientActive());
		for (CheckBox box : new CheckBox[] {outgoing, contacts, small}) {
			assertFalse(box.isEnabled() || ((View) box.getParent()).isEnabled());
			assertEquals(0.4f, ((View) box.getParent()).getAlpha(), 0);
		}
		assertTrue(countryCode.isEnabled() && ((View) countryCode.getParent()).getAlpha() == 1f);
		// A dimmed row takes no taps.
		Gestures.tap(a, contacts);
		assertTrue(contacts.isChecked() && settings.getLookupPhoneContactsActive());
		Gestures.tap(a, active);
		assertTrue(active.isChecked() && settings.getClientActive());
		assertTrue(contacts.isEnabled() && ((View) contacts.getParent()).getAlpha() == 1f);
		// With lookup on again, the known-numbers row is enabled and a tap on it now turns that
		// lookup off.
		Gestures.tap(a, contacts);
		assertFalse(contacts.isChecked() || settings.getLookupPhoneContactsActive());

		// Lookup went off and on again: unchanged, so not logged.
		c.pause();
		// Pausing is what makes these events appear. The list is compared in order, and the
		// expected order is not the order of the taps.
		assertEquals(Arrays.asList("settings-lookup-for-outgoing-on", "settings-lookup-known-numbers-off",
				"settings-store-with-country-code-off", "settings-use-compact-info-box-on"), events());
	}

	private static String[] row(Spinner spinner, int i) {
		// Builds the drop-down row for position i without a recycled view and returns its two text
		// lines and the icon's source resource id as strings, so all three compare in one array.
		View row = spinner.getAdapter().getDropDownView(i, null, spinner);
		Drawable icon = ((ImageView) row.findViewById(R.id.accountIcon)).getDrawable();
		return new String[] {text(row, R.id.firstAccountLine), text(row, R.id.secondAccountLine),
				"" + shadowOf(icon).getCreatedFromResId()};
	}

	@Test
	public void accountListShowsTheAccountsAndStoresTheChoice() {
		AccountManager am = AccountManager.get(app);
		// The mail type's authenticator belongs to this app's package, so its label and icon come
		// from app resources; the chat type has no authenticator, and its row shows the type name
		// with a search icon.
		shadowOf(am).addAuthenticator(new AuthenticatorDescription("com.example.mail", app.getPackageName(),
				R.string.app_name, R.drawable.mobile, 0, 0));
		shadowOf(am).addAccount(new Account("jon@example.com", "com.example.mail"));
		shadowOf(am).addAccount(new Account("anna", "com.example.chat"));
		// An account no longer on the device: the last one is selected and stored instead.
		settings.setAccount(null, "old@example.com", "com.example.mail");
		ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
		Spinner spinner = c.get().findViewById(R.id.accountSpinner);
		assertTrue(spinner.isShown() && c.get().findViewById(R.id.accountSpinnerLabel).isShown());
		// Three rows: a "Phone" entry first, then the two accounts in the order they were added.
		assertEquals(3, spinner.getCount());
		assertArrayEquals(new String[] {"Phone", "", "" + android.R.drawable.sym_def_app_icon}, row(spinner, 0));
		assertArrayEquals(new String[] {"Caller Lookup", "jon@example.com", "" + R.drawable.mobile}, row(spinner, 1));
		assertArrayEquals(new String[] {"com.example.chat", "anna", "" + android.R.drawable.ic_menu_search}, row(spinner, 2));
		// The fallback selection is written back to the settings as soon as the screen opens.
		assertEquals(2, spinner.getSelectedItemPosition());
		assertEquals("anna", settings.getAccountName());
		assertEquals("com.example.chat", settings.getAccountType());

		spinner.setSelection(1);
		// Idling lets the spinner's selection listener run; that listener stores the choice.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("jon@example.com", settings.getAccountName());
		assertEquals("com.example.mail", settings.getAccountType());
		c.pause().stop().destroy();
		// A new activity reads the stored choice back and selects position 1.
		spinner = Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(R.id.accountSpinner);
		assertEquals(1, spinner.getSelectedItemPosition());
	}

	/** Saves the call log's first entry to the contacts as its user does; returns the recorded batch's values. */
	private List<ContentValues> saveFirstEntry() throws Exception {
		CallLogActivity log = Robolectric.buildActivity(CallLogActivity.class).setup().get();
		ListView list = log.getListView();
		// List rows appear only after loading, so this waits for the first child.
		waitFor(() -> list.getChildCount() > 0);
		Gestures.tap(log, list.getChildAt(0));
		// The row is tapped first, then its save button clicked, and the save only happens once
		// the dialog's OK is clicked.
		assertTrue(list.getChildAt(0).findViewById(R.id.save_btn).performClick());
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		List<ContentValues> values = new ArrayList<ContentValues>();
		for (ContentProviderOperation op : shadowOf(app.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY)) {
			// Back references resolve against one result with a count of 1, so values that point
			// back to the raw-contact insert get 1 in place of a real row id.
			values.add(op.resolveValueBackReferences(new ContentProviderResult[] {new ContentProviderResult(1)}, 1));
		}
		return values;
	}

	private static List<String> numbers(List<ContentValues> batch) {
		List<String> out = new ArrayList<String>();
		for (ContentValues v : batch) {
			// Only phone data rows are kept, in batch order; name and other rows are skipped.
			if (Phone.CONTENT_ITEM_TYPE.equals(v.getAsString(Phone.MIMETYPE))) {
				out.add(v.getAsString(Phone.NUMBER));
			}
		}
		return out;
	}

	@Test
	public void savedContactGoesUnderTheChosenAccountWithCountryCodeForms() throws Exception {
		StandIn.start();
		device.missedCall("8201234");
		List<ContentValues> batch = saveFirstEntry();
		// With no account chosen, the raw contact has no account name or type, and each number is
		// saved once, in the form it was stored.
		assertNull(batch.get(0).getAsString(RawContacts.ACCOUNT_NAME));
		assertNull(batch.get(0).getAsString(RawContacts.ACCOUNT_TYPE));
		assertEquals(Arrays.asList("8201234", "5551234"), numbers(batch));

		settings.setAccount(null, "jon@example.com", "com.example.mail");
		settings.setStoreCountryCode(null, true);
		// After an account is chosen and the country-code option is on, the account is set on the
		// raw contact and each number is followed by its form with the country code.
		batch = saveFirstEntry();
		assertEquals("jon@example.com", batch.get(0).getAsString(RawContacts.ACCOUNT_NAME));
		assertEquals("com.example.mail", batch.get(0).getAsString(RawContacts.ACCOUNT_TYPE));
		assertEquals(Arrays.asList("8201234", "+3548201234", "5551234", "+3545551234"), numbers(batch));
	}

	@Test
	public void compactOptionGivesAPlainTextToast() throws Exception {
		settings.setUseSmallToast(null, true);
		StandIn.start();
		device.phoneState(DeviceHost.RINGING, "6991234");
		// With the compact option the toast has no custom view, only text, with its lines joined
		// by newlines.
		assertNull(DeviceHost.toast().getView());
		assertEquals("Jón Sigurðsson\nLaugavegur 12\n101 Reykjavík", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void errorOptionMakesLookupsFailWithTheServersErrorInTheCallLog() throws Exception {
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ArrayList<View> box = new ArrayList<View>();
		// The option is found by its label text rather than by an id, and the first match is
		// clicked.
		a.getWindow().getDecorView().findViewsWithText(box, "Simulate lookup errors (debug)", View.FIND_VIEWS_WITH_TEXT);
		box.get(0).performClick();
		assertTrue(settings.isErr());

		StandInServer server = StandIn.start();
		device.phoneState(DeviceHost.RINGING, "6991234");
		waitFor(() -> device.stored("6991234") != null);
		// During the call any failure is a connection error; the retry after the call only logs
		// its failure, so the error stays until the connectivity retry stores the server's own.
		assertEquals(1001, device.stored("6991234").getErrorCode());
		device.phoneState(DeviceHost.IDLE, null);
		// Two lookups are expected: the one made while ringing and the retry after the call ends.
		waitFor(() -> server.getLookups().size() == 2);
		// A connectivity broadcast triggers one more retry, and that retry stores the server's
		// 404.
		device.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> device.stored("6991234").getErrorCode() == 404);
		// Every request, including those made during the call, carried the error option as
		// fake=404.
		for (Map<String, String> lookup : server.getLookups()) {
			assertEquals("404", lookup.get("fake"));
		}

		CallLogActivity log = Robolectric.buildActivity(CallLogActivity.class).setup().get();
		waitFor(() -> log.getListView().getChildCount() > 0);
		// The call log row for the entry shows the server's error as text.
		View error = log.getListView().getChildAt(0).findViewById(R.id.error);
		assertTrue(error.isShown());
		assertEquals("Not found", ((TextView) error).getText().toString());
	}
}
