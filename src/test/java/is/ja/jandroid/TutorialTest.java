/*
 * Two Robolectric tests walk TutorialActivity through its prompts. Each test marks the terms
 * accepted in Settings, builds the activity, then alternates a gesture on the first list row with
 * waitFor, which polls the visible text until the next prompt shows. The prompts arrive after
 * delays from other threads, so waitFor both sleeps in real time and moves the main looper's clock
 * on. The first test then clicks each button of the opened row, checks its toast, and follows the
 * start-over and exit paths. The second test taps before the tap prompt and checks that the end
 * screen is left as it is.
 */
package is.ja.jandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The tutorial as its user goes through it: gestures on a sample row, the panel's text after each.
 */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

	@Test
	public void tutorialFromStartToEnd() throws Exception {
		Settings.getInstance(RuntimeEnvironment.getApplication()).setTermsAccepted();
		TutorialActivity a = Robolectric.buildActivity(TutorialActivity.class).setup().get();
		ListView list = a.getListView();
		assertEquals(7, list.getCount());
		// The double space is matched as written, since contains compares the text exactly.
		waitFor(a, "Swipe right to make a phone  call.");
		assertTrue(Screens.visibleText(a).contains("Andrés Önd\n, Andabæ\n123 4567\n19:20"));
		View row = list.getChildAt(0);
		// Drags the row from 0.1 to 0.9, as its arguments give; the swipe-left prompt appearing
		// next shows that the step was taken.
		Gestures.drag(a, row, 0.1f, 0.9f);
		waitFor(a, "Swipe left to send an SMS.");
		Gestures.drag(a, row, 0.9f, 0.1f);
		waitFor(a, "Tap and hold an entry to save to the phone's contact list.");
		Gestures.longPress(a, row);
		waitFor(a, "Tap an entry to see more options.");
		Gestures.tap(a, row);
		// The tap opens the row, so its expanded_info view must now be visible.
		assertEquals(View.VISIBLE, row.findViewById(R.id.expanded_info).getVisibility());
		waitFor(a, "This tutorial is available from the Options menu.");

		// The opened row's buttons only explain themselves.
		int[] buttons = {R.id.call_btn, R.id.sms_btn, R.id.save_btn, R.id.more_btn, R.id.deleteBtn};
		// Paired with buttons by index; startsWith lets a toast carry more text after these words.
		String[] toasts = {"Makes Call", "Sends SMS", "Saves the contact", "Displays more", "Deletes the contact"};
		for (int i = 0; i < buttons.length; i++) {
			// performClick returns true only when the view has a click listener, so each button
			// must have one.
			assertTrue(row.findViewById(buttons[i]).performClick());
			// Runs the posted work so that the click's toast exists before it is read.
			shadowOf(Looper.getMainLooper()).idle();
			String toast = ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
			assertTrue(toast, toast.startsWith(toasts[i]));
		}
		// None of the five clicks started an activity.
		assertNull(shadowOf(a).getNextStartedActivity());

		// shown() picks a visible match, since findViewsWithText also finds hidden views.
		shown(a, a.getString(R.string.start_over)).performClick();
		// Start over must finish this activity and start a new TutorialActivity; the intent is
		// taken from the shadow's record of started activities.
		Intent again = shadowOf(a).getNextStartedActivity();
		assertTrue(a.isFinishing());
		assertEquals(TutorialActivity.class.getName(), again.getComponent().getClassName());
		// Built from that intent, so the new screen gets whatever extras it carries.
		TutorialActivity b = Robolectric.buildActivity(TutorialActivity.class, again).setup().get();
		waitFor(b, "Swipe right to make a phone  call.");
		shadowOf(b).clickMenuItem(R.id.exit);
		assertTrue(b.isFinishing());
		assertNull(shadowOf(b).getNextStartedActivity());
	}

	@Test
	public void tapBeforeItsPromptLeavesTheEndAsItIs() throws Exception {
		Settings.getInstance(RuntimeEnvironment.getApplication()).setTermsAccepted();
		TutorialActivity a = Robolectric.buildActivity(TutorialActivity.class).setup().get();
		View row = a.getListView().getChildAt(0);
		waitFor(a, "Swipe right to make a phone  call.");
		Gestures.drag(a, row, 0.1f, 0.9f);
		waitFor(a, "Swipe left to send an SMS.");
		Gestures.drag(a, row, 0.9f, 0.1f);
		waitFor(a, "Tap and hold an entry to save to the phone's contact list.");
		Gestures.longPress(a, row);
		// Taps right after the long press, without waiting for the tap prompt.
		Gestures.tap(a, row);
		waitFor(a, "This tutorial is available from the Options menu.");
		// The tap step's own image was due 4.2 s after it began.
		for (int i = 0; i < 100; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		ViewGroup container = (ViewGroup) a.findViewById(R.id.container);
		// The container's last child is cast to ImageView; any other kind of view there fails the
		// test with a ClassCastException.
		Drawable image = ((ImageView) container.getChildAt(container.getChildCount() - 1)).getDrawable();
		// getCreatedFromResId gives the resource the drawable was loaded from; a null drawable
		// also passes.
		assertTrue(image == null || shadowOf(image).getCreatedFromResId() != R.drawable.press);
	}

	/**
	 * Returns the first view whose text contains the given text, ignoring case, and that isShown
	 * (it and every ancestor visible); otherwise it fails the test with an AssertionError.
	 */
	private static View shown(TutorialActivity a, String text) {
		ArrayList<View> views = new ArrayList<View>();
		a.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
		for (View v : views) {
			if (v.isShown()) {
				return v;
			}
		}
		throw new AssertionError(text + " not shown");
	}

	/** The panel's texts come from background threads after a delay: up to 10 s. */
	private static void waitFor(TutorialActivity a, String text) throws InterruptedException {
		// At most 200 rounds of 50 ms, which is 10 s. The sleep gives other threads real time, and
		// idleFor moves the looper clock on and runs what is due; the loop stops as soon as the
		// text shows.
		for (int i = 0; i < 200 && !Screens.visibleText(a).contains(text); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		// The failure message is the whole visible text, so a failing run shows what was on
		// screen.
		assertTrue(Screens.visibleText(a), Screens.visibleText(a).contains(text));
	}
}
