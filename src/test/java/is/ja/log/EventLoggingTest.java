/*
 * Robolectric tests of event logging. setUp starts a StandInServer on the port in the system
 * property standin.port and counts every finished request on the app's request queue. Each test
 * causes events through TermsActivity's buttons or SettingsActivity, then calls passThirtySeconds,
 * which moves the main looper's clock on 30 s and waits until exactly one more request has
 * finished. The events the server received are then read back as JSON. tearDown stops the server
 * and the queue.
 */
package is.ja.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import is.ja.jandroid.R;
import is.ja.jandroid.SettingsActivity;
import is.ja.jandroid.TermsActivity;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/**
 * User actions log events; 30 s later LoggingService posts the queued batch to the logging server
 * (the stand-in), and what it does not take stays queued for the next batch.
 */
@RunWith(RobolectricTestRunner.class)
public class EventLoggingTest {
	private StandInServer server;
	/**
	 * Counts finished requests, whether sent or failed; passThirtySeconds compares its value
	 * before and after.
	 */
	private final AtomicInteger posts = new AtomicInteger();

	@Before
	public void setUp() throws Exception {
		server = startServer();
		shadowOf(Looper.getMainLooper()).idle(); // LoggingService connects
		// Registered in each test's setUp; it fires when a request ends, whether it succeeded or
		// not.
		RequestQueueContainer.getRequestQueue().addRequestFinishedListener(r -> posts.incrementAndGet());
	}

	@After
	public void tearDown() {
		server.stop();
		RequestQueueContainer.getRequestQueue().stop();
	}

	private static StandInServer startServer() throws Exception {
		// Integer.getInteger gives null when standin.port is unset, and unboxing that to int then
		// throws a NullPointerException.
		StandInServer s = new StandInServer(Integer.getInteger("standin.port"), Paths.get("stubs/standin/directory.txt"));
		s.start();
		return s;
	}

	/** Clicks the terms screen's Agree (or Cancel) button. */
	private static void terms(int button) {
		Activity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
		ArrayList<View> found = new ArrayList<>();
		terms.getWindow().getDecorView().findViewsWithText(found, terms.getString(button), View.FIND_VIEWS_WITH_TEXT);
		// get(0) throws when no view has the text; the first match is clicked whether it is shown
		// or not.
		found.get(0).performClick();
	}

	/** Moves the clock on 30 s and waits until the batch's POST has ended (sent or failed). */
	private void passThirtySeconds() throws InterruptedException {
		int before = posts.get();
		// Moves the clock on 30 s, which runs the batch timer that starts the POST.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		// Allows up to 200 rounds of 50 ms (10 s) of real time for the POST to end; idle() runs
		// its result callbacks without moving the clock.
		for (int i = 0; i < 200 && posts.get() == before; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Requires exactly one more; a count still unchanged after 10 s fails here with "one
		// POST".
		assertEquals("one POST", before + 1, posts.get());
	}

	private static List<String> actions(StandInServer s) throws Exception {
		List<String> out = new ArrayList<>();
		for (String e : s.getEvents()) {
			// getString throws a JSONException when an event has no action.
			out.add(new JSONObject(e).getString("action"));
		}
		return out;
	}

	@Test
	public void batchArrivesAndLeavesTheQueue() throws Exception {
		terms(R.string.agree);
		passThirtySeconds();
		JSONObject e = new JSONObject(server.getEvents().get(0));
		assertEquals("satisfaction", e.getString("category"));
		assertEquals("app-terms-accept", e.getString("action"));
		assertEquals("TermsActivity", e.getString("screen"));
		assertEquals("274011234567890", e.getString("imsi"));
		assertEquals(LoggingServiceManager.getInstance().getUserAgentString(), e.getString("source"));
		// Requires the date, a T, the time to the second and a four-digit offset with no colon;
		// fractional seconds would fail the match.
		assertTrue(e.getString("event_time"), e.getString("event_time").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d[+-]\\d{4}"));

		// Settings: tick "compact info box" by its row; leaving the screen logs the change.
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
		((View) settings.get().findViewById(R.id.useSmallToast).getParent()).performClick();
		settings.pause();
		passThirtySeconds();
		// Events are kept in order of arrival, so the first batch's accept comes before the
		// settings change.
		assertEquals(List.of("app-terms-accept", "settings-use-compact-info-box-on"), actions(server));
	}

	@Test
	public void failedPostKeepsTheEvents() throws Exception {
		// With the server down the first POST fails, yet its finished request still counts in
		// passThirtySeconds.
		server.stop();
		terms(R.string.cancel);
		passThirtySeconds();
		// A new server on the same port starts with no events, so the decline can only have come
		// in the second batch, having stayed queued after the failure.
		server = startServer();
		terms(R.string.agree);
		passThirtySeconds();
		assertEquals(List.of("app-terms-decline", "app-terms-accept"), actions(server));
	}
}
