/*
 * Holds the action and category strings passed to Event, all lower case and hyphen-separated,
 * grouped by where in the app they are logged. Many actions come as person, company and unknown
 * variants. getLogEvent picks one of such a triple from a contact type, read either directly or
 * from a cursor's contact_type column. It falls back to the unknown variant for any type that is
 * neither person nor company.
 */
package is.ja.log;

import android.database.Cursor;

import is.ja.resultparser.Contact;

public class LogConst {

    /**
     * Logged when the app is started or opened.
     */
    public static final String ACTION_APP_START_OPEN = "app-start-open";

    /**
     * These four are the options-menu entries, one action per item.
     */
    public static final String ACTION_MENU_SEARCH = "menu-search";
    public static final String ACTION_MENU_CLEAR_LOG = "menu-clear-log";
    public static final String ACTION_MENU_SETTINGS = "menu-settings";
    public static final String ACTION_MENU_ABOUT = "menu-about";

    /**
     * Call action events target
     */
    public static final String ACTION_CALL_LOG_LISTING_EXPAND = "call-log-listing-expand";
    public static final String ACTION_CALL_LOG_LISTING_SHRINK = "call-log-listing-shrink";
    /**
     * From here on, each call-log action comes as a person, company and unknown triple, so it can
     * be passed as the three event arguments of getLogEvent.
     */
    public static final String ACTION_CALL_LOG_LISTING_JA_IS_PERSON = "call-log-listing-ja-is-person";
    public static final String ACTION_CALL_LOG_LISTING_JA_IS_COMPANY = "call-log-listing-ja-is-company";
    public static final String ACTION_CALL_LOG_LISTING_JA_IS_UNKNOWN = "call-log-listing-ja-is-unknown";
    /**
     * The delete, call, save-contact and send-SMS triples all keep the same person, company,
     * unknown order.
     */
    public static final String ACTION_CALL_LOG_LISTING_DELETE_PERSON = "call-log-listing-delete-person";
    public static final String ACTION_CALL_LOG_LISTING_DELETE_COMPANY = "call-log-listing-delete-company";
    public static final String ACTION_CALL_LOG_LISTING_DELETE_UNKNOWN = "call-log-listing-delete-unknown";
    public static final String ACTION_CALL_LOG_LISTING_CALL_PERSON = "call-log-listing-call-person";
    public static final String ACTION_CALL_LOG_LISTING_CALL_COMPANY = "call-log-listing-call-company";
    public static final String ACTION_CALL_LOG_LISTING_CALL_UNKNOWN = "call-log-listing-call-unknown";
    public static final String ACTION_CALL_LOG_LISTING_SAVE_CONTACT_PERSON = "call-log-listing-save-contact-person";
    public static final String ACTION_CALL_LOG_LISTING_SAVE_CONTACT_COMPANY = "call-log-listing-save-contact-company";
    public static final String ACTION_CALL_LOG_LISTING_SAVE_CONTACT_UNKNOWN = "call-log-listing-save-contact-unknown";
    public static final String ACTION_CALL_LOG_LISTING_SEND_SMS_PERSON = "call-log-listing-send-sms-person";
    public static final String ACTION_CALL_LOG_LISTING_SEND_SMS_COMPANY = "call-log-listing-send-sms-company";
    public static final String ACTION_CALL_LOG_LISTING_SEND_SMS_UNKNOWN = "call-log-listing-send-sms-unknown";

    /**
     * Dialog events target
     */
    public static final String ACTION_DIALOG_DELETE_CALL_LOG_ENTRY_DELETE_PERSON = "dialog-delete-call-log-entry-delete-person";
    public static final String ACTION_DIALOG_DELETE_CALL_LOG_ENTRY_DELETE_COMPANY = "dialog-delete-call-log-entry-delete-company";
    public static final String ACTION_DIALOG_DELETE_CALL_LOG_ENTRY_DELETE_UNKNOWN = "dialog-delete-call-log-entry-delete-unknown";
    /**
     * Stands alone, without person, company and unknown variants, unlike the success actions that
     * follow it.
     */
    public static final String ACTION_DIALOG_INCOMING_CALL_LOOKUP_INFO_BOX_NO_RESULTS = "dialog-incoming-call-lookup-info-box-no-results";
    public static final String ACTION_DIALOG_INCOMING_CALL_LOOKUP_INFO_BOX_SUCCESS_PERSON = "dialog-incoming-call-lookup-info-box-success-person";
    public static final String ACTION_DIALOG_INCOMING_CALL_LOOKUP_INFO_BOX_SUCCESS_COMPANY = "dialog-incoming-call-lookup-info-box-success-company";
    public static final String ACTION_DIALOG_INCOMING_CALL_LOOKUP_INFO_BOX_SUCCESS_UNKNOWN = "dialog-incoming-call-lookup-info-box-success-unknown";
    /**
     * Save-dialog triple, chosen through getLogEvent like the call-log ones.
     */
    public static final String ACTION_DIALOG_SAVE_CONTACT_SAVE_PERSON = "dialog-save-contact-save-person";
    public static final String ACTION_DIALOG_SAVE_CONTACT_SAVE_COMPANY = "dialog-save-contact-save-company";
    public static final String ACTION_DIALOG_SAVE_CONTACT_SAVE_UNKNOWN = "dialog-save-contact-save-unknown";

    /**
     * Search events target
     */
    public static final String ACTION_SEARCH_LOOKUP_INCOMING_IN_CALL = "search-lookup-incoming-in-call";
    /**
     * Lookup actions are split both by call direction and by timing, during the call or after it.
     */
    public static final String ACTION_SEARCH_LOOKUP_OUTGOING_IN_CALL = "search-lookup-outgoing-in-call";
    public static final String ACTION_SEARCH_LOOKUP_INCOMING_AFTER_CALL = "search-lookup-incoming-after-call";
    public static final String ACTION_SEARCH_LOOKUP_OUTGOING_AFTER_CALL = "search-lookup-outgoing-after-call";
    /**
     * Error actions are split only by timing, not by call direction.
     */
    public static final String ACTION_SEARCH_LOOKUP_IN_CALL_ERROR = "search-lookup-in-call-error";
    public static final String ACTION_SEARCH_LOOKUP_AFTER_CALL_ERROR = "search-lookup-after-call-error";
    public static final String ACTION_SEARCH_LOOKUP_ON_ERROR_ENTRY_CLICK = "search-lookup-on-error-entry-click";
    public static final String ACTION_SEARCH_LOOKUP_ON_NETWORK_CHANGE = "search-lookup-on-network-change";
    /**
     * New results and updated results are logged as separate actions.
     */
    public static final String ACTION_SEARCH_RESULTS_RECEIVE_NEW = "search-results-receive-new";
    public static final String ACTION_SEARCH_RESULTS_RECEIVE_UPDATE = "search-results-receive-update";

    /**
     * Menu events target
     */
	public static final String ACTION_SETTINGS_HEADER_BACK = "settings-header-back";
    /**
     * Header and subheader actions on the about screen.
     */
    public static final String ACTION_ABOUT_HEADER_BACK = "about-header-back";
    public static final String ACTION_ABOUT_SUBHEADER_HELP = "about-subheader-help";
    public static final String ACTION_ABOUT_SUBHEADER_TERMS = "about-subheader-terms";
    /**
     * Confirmations from the search and clear-log dialogs, followed by the two answers to the
     * terms prompt.
     */
    public static final String ACTION_DIALOG_SEARCH_INPUT_SEARCH = "dialog-search-input-search";
    public static final String ACTION_DIALOG_CLEAR_LOG_CONFIRMATION_OK = "dialog-clear-log-confirmation-ok";
    public static final String ACTION_APP_TERMS_ACCEPT = "app-terms-accept";
    public static final String ACTION_APP_TERMS_DECLINE = "app-terms-decline";

    /**
     * Each setting switch logs a separate on action and off action rather than one action with a
     * value.
     */
    public static final String ACTION_SETTINGS_LOOKUP_ACTIVE_ON = "settings-lookup-active-on";
    public static final String ACTION_SETTINGS_LOOKUP_ACTIVE_OFF = "settings-lookup-active-off";
    public static final String ACTION_SETTINGS_LOOKUP_FOR_OUTGOING_ON = "settings-lookup-for-outgoing-on";
    public static final String ACTION_SETTINGS_LOOKUP_FOR_OUTGOING_OFF = "settings-lookup-for-outgoing-off";
    public static final String ACTION_SETTINGS_STORE_WITH_COUNTRY_CODE_ON = "settings-store-with-country-code-on";
    public static final String ACTION_SETTINGS_STORE_WITH_COUNTRY_CODE_OFF = "settings-store-with-country-code-off";
    /**
     * Unlike its neighbours, this setting has a single action with no on or off suffix.
     */
    public static final String ACTION_SETTINGS_STORE_CONTACTS_UNDER = "settings-store-contacts-under";
    public static final String ACTION_SETTINGS_LOOKUP_KNOWN_NUMBERS_ON = "settings-lookup-known-numbers-on";
    public static final String ACTION_SETTINGS_LOOKUP_KNOWN_NUMBERS_OFF = "settings-lookup-known-numbers-off";
    public static final String ACTION_SETTINGS_USE_COMPACT_INFO_BOX_ON = "settings-use-compact-info-box-on";
    public static final String ACTION_SETTINGS_USE_COMPACT_INFO_BOX_OFF = "settings-use-compact-info-box-off";

    /**
     * Satisfaction.
     */
    public static final String CATEGORY_SATISFACTION = "satisfaction";




    /**
     * Reads contact_type from the cursor's current row, so the cursor must sit on a row that has
     * that column; getColumnIndex returns -1 for a missing column.
     */
    public static String getLogEvent(Cursor c, String personEvent, String companyEvent, String unknownEvent) {
        String contactType = c.getString(c.getColumnIndex("contact_type"));
        
        return getLogEvent(contactType, personEvent, companyEvent, unknownEvent);
    }

    /**
     * Contact.ContactType.getType turns the string into a ContactType. PERSON gives personEvent,
     * COMPANY gives companyEvent, and every other value gives unknownEvent. For example, given the
     * three call-log call actions, a PERSON type returns call-log-listing-call-person.
     */
    public static String getLogEvent(String type, String personEvent, String companyEvent, String unknownEvent) {
        switch(Contact.ContactType.getType(type)) {
            case PERSON: return personEvent;
            case COMPANY: return companyEvent;
            default: return unknownEvent;
        }
    }




    /**
     * The event version that Event writes comes from LoggingServiceManager as given to init, not
     * from this constant.
     */
    public static final int VERSION = 1;



}
