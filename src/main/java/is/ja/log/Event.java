package is.ja.log;

import android.content.Context;

import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event for logging purpose.
 */
public class Event {

	/**
	 * This is used to construct the timestamp in ISO8601 format.
	 */
	private static final SimpleDateFormat rfc3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	/**
	 * Contains the data to be logged.
	 */
	private JSONObject data;
	/**
	 * The current applications Context.
	 */
	private final Context context;
	/**
	 * The category of the event.
	 */
	private final String category;
	/**
	 * The action of the event.
	 */
	private final String action;

	/**
	 * Creates a new event for logging.
	 *
	 * @param context  The Context the event is logged from
	 * @param category the category (all lower case and hyphen-separated) for the event
	 * @param action   the action (all lower case and hyphen-separated) for the event
	 */
	public Event(Context context, String category, String action) {
		// The fields must be set before the put calls below, which write into data.
		data = new JSONObject();
		this.context = context;
		this.category = category;
		this.action = action;

		// Z writes the zone offset as +hhmm with no colon, for example +0000.
		put("event_time", rfc3339.format(System.currentTimeMillis()));
		// Fails if LoggingServiceManager.init has not been called, because getInstance then
		// returns null.
		put("action_version", LoggingServiceManager.getInstance().getEventVersion());
		put("imsi", LoggingServiceManager.getInstance().getImsi());
	}

	/**
	 * Insert the key with an empty string value into the events key value store.
	 *
	 * @param key the key to use in the key value store
	 * @return this instance of Event for chaining
	 */
	public <T> Event put(String key) {
		// Records the key as present with an empty string value.
		return put(key, "");
	}

	/**
	 * Insert key-value into the key value store. A null key is ignored.
	 *
	 * @param key   the key to use in the key value store
	 * @param value the value to be associated with the key
	 * @param <T>   the type of the value
	 * @return this instance of the event for chaining
	 */
	public <T> Event put(String key, T value) {
		// A null key is skipped so chained calls keep working. In org.json a null value removes
		// the key instead of storing it.
		if (key != null) {
			try {
				// JSONObject.put throws for NaN or infinite numbers. That failure is only printed,
				// and the event carries on without the key.
				data.put(key, value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return this;
	}

	/**
	 * Places the data contained within the {@code listing} passed into the key value store
	 *
	 * @param listing the Listing to copy data from
	 * @return this instance of Event for chaining
	 */
	public Event putFrom(EventIds listing) {
		if (listing != null) {
			put("nameid", listing.getNameId());
			put("cluster_key", listing.getClusterId());
		}
		return this;
	}

	/**
	 * Only for string values, because the cast throws ClassCastException for other types. A
	 * missing key yields "<unknown>".
	 */
	public String getString(String key) {

		String s;
		try {
			s = (String) data.get(key);
		} catch (JSONException e) {
			e.printStackTrace();
			s = "<unknown>";
		}
		return s;
	}

	/**
	 * Log the data.
	 *
	 * @return this instance of Event for chaining
	 */
	public Event log() {
		// The Google Analytics step leaves imsi out of its label only; the backlog copy built later
		// by toJson keeps it.
		logToGoogleAnalytics();
		logToYall();
		return this;
	}

	/**
	 * Sends the data to Google Analytics without the imsi.
	 */
	private void logToGoogleAnalytics() {
		// The imsi is taken out of data for the label and put back after it.
		Object imsi = data.remove("imsi");
		String label = data.toString();
		put("imsi", imsi);
		Analytics.logToGoogleAnalytics(context, category, action, label, 0);
	}

	/**
	 * Puts the event on the Yall backlog for later submission.
	 */
	private void logToYall() {
		Analytics.putOnYallBacklog(this);
	}

	public JSONObject toJson() {
		// Works on a copy of data, so adding source, screen, category and action leaves data
		// unchanged.
		JSONObject object = null;
		try {
			// duplicate our JSONObject
			object = new JSONObject(data, Analytics.getNames(data));
			object.put("source", LoggingServiceManager.getInstance().getUserAgentString());
			// This is the simple class name of the Context passed in, such as the calling Activity
			// subclass.
			object.put("screen", context.getClass().getSimpleName());
			object.put("category", category);
			object.put("action", action);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}


	/**
	 * Logs with an empty category.
	 */
	public static Event log(Context context, String action) {
		return new Event(context, "", action).log();
	}

	public static Event log(Context context, String category, String action) {
		return new Event(context, category, action).log();
	}

	public static Event log(Context context, String category, String action, String data) {
		// Here data is used as a key with an empty value.
		return new Event(context, category, action).put(data).log();
	}

	public static Event log(Context context, String category, String action, String dataKey, Object keyValue) {
		return new Event(context, category, action).put(dataKey, keyValue).log();
	}

}
