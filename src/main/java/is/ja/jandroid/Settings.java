/*
 * Keeps the app's on/off switches and account choice in one private SharedPreferences file, read
 * through a lazily created shared instance. Every setter writes through the single editor made in
 * the constructor and commits at once, so the value is on disk when the call returns.
 * getClientActive is true only after the terms are accepted and while the client flag, which
 * defaults to true, has not been turned off.
 */
package is.ja.jandroid;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class Settings {
	

	private static final String SETTINGS_KEY_CLIENT_ACTIVE = "client_active";
	public static final String SETTINGS_KEY_TERMS_ACCEPTED = "terms_accepted";
	private static final String SETTINGS_KEY_STORE_COUNTRY_CODE = "store_country_code";
	private static final String ACCOUNT_TYPE = "account_type";
	private static final String ACCOUNT_NAME = "account_name";
	private static final String SETTINGS_KEY_LOOKUP_OUTGOING_ACTIVE = "outgoing_active";
	private static final String SETTINGS_KEY_LOOKUP_PHONE_CONTACT_ACTIVE = "lookup_phone_contacts";
	/**
	 * This flag is stored under "use_fancy_toast". The key strings are what gets persisted, so
	 * renaming any of them loses saved values.
	 */
	private static final String SETTINGS_KEY_USE_SMALL_TOAST = "use_fancy_toast";
	private static final String ERR_CODE = "err";
	public static final String SETTINGS_FILE = "is.jandroid.settings";	
	
	/* Stored in shared preferences */
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;

	private static Settings instance;
	public static void setInstance(Settings instance) {
		Settings.instance = instance;
	}
	/**
	 * Not synchronized: the first caller's Context builds the instance, and setInstance can
	 * replace it.
	 */
	public static Settings getInstance(Context context) {
		if( instance == null) {
			instance = new Settings(context);				
		}
		return instance;
	}

	private Settings(Context context) {
		preferences = context.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
		editor = preferences.edit();
	}

	
	public boolean getTermsAccepted() {
		return preferences.getBoolean(SETTINGS_KEY_TERMS_ACCEPTED, false);
	}
	void setTermsAccepted() {
		editor.putBoolean(SETTINGS_KEY_TERMS_ACCEPTED, true);
		editor.commit();
		
	}

	public boolean getClientActive() {
		// Terms acceptance gates the client flag, so a device that never accepted reads as
		// inactive whatever the stored flag says.
		return (getTermsAccepted() && preferences.getBoolean(SETTINGS_KEY_CLIENT_ACTIVE, true));
	}

	void setClientActive(Activity activity, boolean clientActive) {
		editor.putBoolean(SETTINGS_KEY_CLIENT_ACTIVE, clientActive);
		editor.commit();		
	}
	
	public boolean isErr() {
		return preferences.getBoolean(ERR_CODE, false);
	}
	
	public void setErr(boolean errCode) {
		editor.putBoolean(ERR_CODE, errCode);
		editor.commit();
	}

	public boolean getStoreCountryCode() {
		return preferences.getBoolean(SETTINGS_KEY_STORE_COUNTRY_CODE, false);
	}
	
	public void setStoreCountryCode(Activity activity, boolean b) {
		editor.putBoolean(SETTINGS_KEY_STORE_COUNTRY_CODE, b);
		editor.commit();
	}

	public boolean getUseSmallToast() {
		return preferences.getBoolean(SETTINGS_KEY_USE_SMALL_TOAST, false);
	}

	public void setUseSmallToast(Activity activity, boolean b) {
		editor.putBoolean(SETTINGS_KEY_USE_SMALL_TOAST, b);
		editor.commit();
	}
	public void setAccount(Activity activity, String name, String type) {
		editor.putString(ACCOUNT_NAME, name);
		editor.putString(ACCOUNT_TYPE, type);		
		editor.commit();
	}

	/**
	 * Both account getters return null until setAccount has run.
	 */
	public String getAccountName() {
		return preferences.getString(ACCOUNT_NAME, null);
	}
	public String getAccountType() {
		return preferences.getString(ACCOUNT_TYPE, null);
	}
	/**
	 * The outgoing and phone-contact lookups default to true when never set; the terms, error,
	 * country-code and toast flags default to false.
	 */
	public boolean getLookupOutgoingActive() {
		return preferences.getBoolean(SETTINGS_KEY_LOOKUP_OUTGOING_ACTIVE, true);
	}

	public void setLookupOutgoingActive(Activity activity, boolean b) {
		editor.putBoolean(SETTINGS_KEY_LOOKUP_OUTGOING_ACTIVE, b);
		editor.commit();
	}

	public boolean getLookupPhoneContactsActive() {
		return preferences.getBoolean(SETTINGS_KEY_LOOKUP_PHONE_CONTACT_ACTIVE, true);
	}

	public void setLookupPhoneContactsActive(Activity activity, boolean b) {
		editor.putBoolean(SETTINGS_KEY_LOOKUP_PHONE_CONTACT_ACTIVE, b);
		editor.commit();
	}

}
