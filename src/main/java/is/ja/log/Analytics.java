/*
 * Queues events in memory and uploads them in batches, and also forwards single events to Google
 * Analytics. putOnYallBacklog appends to a bounded static deque and asks LoggingServiceManager to
 * schedule a delayed upload. submitBacklog then posts every queued event as one JSON body and
 * removes the events it sent only when the request succeeds. A failed upload leaves the queue as
 * it was for the next attempt.
 */
package is.ja.log;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Analytics {

	private static final String TAG = "Analytics";

	/**
	 * Shared by all callers, with the oldest event at the head and the newest at the tail.
	 */
	private static final Deque<Event> backlog = new ArrayDeque<Event>();
	private static final int BACKLOG_SIZE = 500;

	// The jandroid.event.url system property, when set, replaces the address.
	private static String EVENT_URL = System.getProperty("jandroid.event.url", "https://api.logging.example/events/");

	/**
	 * When false, logToGoogleAnalytics still writes its debug line but sends nothing to the
	 * tracker.
	 */
	static boolean logToGoogleAnalytics = true;

	public static void logToGoogleAnalytics(Context ctx, String category, String action, String label, long value) {

		Log.d(TAG, String.format("logToGoogleAnalytics with category=%s, action=%s, label=%s, value=%d", category, action, label, value));

		if (logToGoogleAnalytics) {
			EasyTracker easyTracker = EasyTracker.getInstance(ctx);
			easyTracker.send(MapBuilder
					.createEvent(category, action, label, value)
					.build()
			);
		}
	}

	public static void putOnYallBacklog(final Event e) {
		backlog.addLast(e);
		// With 500 queued, adding one more makes 501, so pop drops the head, which is the oldest
		// event.
		if (backlog.size() > BACKLOG_SIZE) {
			backlog.pop();
		}

		// Requires LoggingServiceManager.init to have run, since getInstance returns only what
		// init stored.
		LoggingServiceManager.getInstance().submitLoggingBacklogLater();
	}


	public static void submitBacklog() {
		submitBacklog(null);
	}

	public interface Listener {

		public void onDone();


	}

	/**
	 * An empty backlog sends no request and never calls the listener.
	 */
	public static void submitBacklog(final Listener listener) {

		if (!backlog.isEmpty()) {
			// Records exactly which events went into this request, so success removes only them
			// and events added while it is in flight stay queued.
			final List<Event> potentiallySent = new ArrayList<Event>();
			JSONArray events_array = new JSONArray();
			for (Event e : backlog) {
				events_array.put(e.toJson());
				potentiallySent.add(e);
			}

			JSONObject wrapper = new JSONObject();
			try {
				wrapper.put("events", events_array);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject o) {
					// Event does not override equals, so removeAll matches these same instances.
					backlog.removeAll(potentiallySent);
					if (listener != null) {
						listener.onDone();
					}
				}
			};
			Response.ErrorListener failureListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// The events stay queued and are retried on a later submit, but the listener
					// is still told that the attempt ended.
					if (listener != null) {
						listener.onDone();
					}
				}
			};

			JsonObjectRequest request = RequestFactory.getInstance().createRequest(EVENT_URL, wrapper, successListener, failureListener);
			RequestQueueContainer.getRequestQueue().add(request);
		}
	}


	/**
	 * Lists the object's keys in iteration order; Event.toJson passes them to the JSONObject copy
	 * constructor so that every key is copied.
	 */
	static String[] getNames(JSONObject data) {
		Iterator<String> keys = data.keys();
		String[] names = new String[data.length()];
		int i = 0;
		while (keys.hasNext()) {
			names[i] = keys.next();
			i++;
		}
		return names;
	}
}
