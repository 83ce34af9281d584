/*
 * Simulates a finger by building MotionEvents at a view's on-screen position and dispatching them
 * through the activity, so the activity's normal touch routing picks the target view. All events
 * of one gesture share one down time, and each gesture ends by idling the main looper so that
 * click or long-press handlers run.
 */
package is.ja.jandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.time.Duration;

/**
 * A finger on a list row, as the screen hands its touches to the activity.
 */
final class Gestures {

	static void tap(Activity a, View row) {
		long t = SystemClock.uptimeMillis();
		// Down and up happen at the row's horizontal middle with no looper time between them, so
		// the view sees a tap rather than a long press.
		touch(a, t, MotionEvent.ACTION_DOWN, row, 0.5f);
		touch(a, t, MotionEvent.ACTION_UP, row, 0.5f);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void longPress(Activity a, View row) {
		long t = SystemClock.uptimeMillis();
		touch(a, t, MotionEvent.ACTION_DOWN, row, 0.5f);
		// Moves the clock on by the long-press timeout while the finger is down, so the view's
		// pending long-press check fires before the up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout()));
		touch(a, t, MotionEvent.ACTION_UP, row, 0.5f);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A drag across the row from the fraction from of its width to the fraction to. */
	static void drag(Activity a, View row, float from, float to) {
		long t = SystemClock.uptimeMillis();
		touch(a, t, MotionEvent.ACTION_DOWN, row, from);
		// The first move goes a quarter of the way: a drag from 0.8 to 0.2 moves to 0.8 + (0.2 −
		// 0.8) / 4 = 0.65, then on to 0.2, giving the handler two moves to judge direction from.
		touch(a, t, MotionEvent.ACTION_MOVE, row, from + (to - from) / 4);
		touch(a, t, MotionEvent.ACTION_MOVE, row, to);
		touch(a, t, MotionEvent.ACTION_UP, row, to);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A touch at the row's on-screen place: the fraction f of its width, halfway down. */
	private static void touch(Activity a, long down, int action, View row, float f) {
		int[] at = new int[2];
		row.getLocationOnScreen(at);
		// Coordinates are in screen terms because the event enters at the window: a row at left 0
		// that is 400 wide, with f 0.5, is touched at x 200.
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
				at[0] + row.getWidth() * f, at[1] + row.getHeight() / 2f, 0);
		a.dispatchTouchEvent(e);
		// The event goes back to MotionEvent's pool once it has been dispatched.
		e.recycle();
	}
}
