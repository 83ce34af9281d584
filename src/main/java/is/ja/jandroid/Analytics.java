/*
 * Sends Google Analytics events through the EasyTracker instance for a context. Callers pick a
 * category, action and label from the string constants below. The shorter overloads fill in a null
 * label and a value of 0, then delegate to the five-argument form.
 */
package is.ja.jandroid;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class Analytics {
	/**
	 * These strings are sent unchanged as event fields, so editing one changes what is recorded
	 * for every later event that uses it.
	 */
	public static final String CATEGORY_ERROR = "error";
	public static final String CATEGORY_OTHER = "other";
	public static final String CATEGORY_TUTORIAL = "tutorial";
	public static final String CATEGORY_OPTIONS_MENU = "options";
	/**
	 * Constants without the public modifier can only be used from classes in this package.
	 */
	static final String CATEGORY_CALL_LOG = "call-log";
	static final String CATEGORY_LOOKUP = "lookup";
	static final String CATEGORY_MENU = "menu";
	static final String CATEGORY_SETTINGS_WEEKLY = "settings-daily";
	static final String CATEGORY_SETTINGS = "settings";

	// Error action labels
	public static final String ACTION_UPDATE = "update-error";
	
	// Lookup actions
	public static final String ACTION_COMPLETED = "completed";
	public static final String ACTION_MORE = "more";
	public static final String ACTION_STARTED = "started";
	public static final String ACTION_LOOKUP = "lookup";
	
	// Other actions
	public static final String ACTION_SMS = "sms";
	public static final String ACTION_ABOUT = "about";
	public static final String ACTION_CLEAR_LOG = "clear-log";
	public static final String ACTION_CALL = "call";
	public static final String ACTION_SAVE = "save";
	public static final String ACTION_DELETE = "delete";
	
	// Labels
	public static final String LABEL_ERROR = "error";
	public static final String LABEL_MANUAL = "manual";
	public static final String LABEL_AUTOMATIC = "automatic";
    public static final String LABEL_SUCCESS = "success";
	
	/**
	 * Same as the label overload with label null, e.g. event(ctx, CATEGORY_MENU, ACTION_ABOUT)
	 * sends label null and value 0.
	 */
	public static void event(Context ctx, String category, String action){
		event(ctx, category, action, null, 0);
	}

	public static void event(Context ctx, String category, String action, String label){
		event(ctx, category, action, label, 0);
	}
	
	/**
	 * Looks up the tracker and builds the event map on every call, so this class keeps no tracker
	 * state between events.
	 */
	public static void event(Context ctx, String category, String action, String label, long value){
		EasyTracker tracker = EasyTracker.getInstance(ctx);
		tracker.send(MapBuilder.createEvent(category, action, label, value).build());
	}
}
