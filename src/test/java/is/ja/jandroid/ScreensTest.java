/*
 * Opens the app's activities the way a user reaches them and checks what each one shows. A new
 * user, whose terms are not yet accepted, is sent to the terms screen from the launcher's activity
 * and from the settings and about screens; agreeing records acceptance and leads on to the call
 * log. Tests that need to get past the terms set acceptance directly in Settings. Helpers open an
 * activity fully set up and find a shown view by its exact text. Further tests cover the shared
 * header bar, the expandable sections and what PackageReceiver starts after an app update.
 */
package is.ja.jandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The screens as a user opens them: terms on first start, each screen's content, app update. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private static Activity open(Class<? extends Activity> cls, Intent intent) {
		// setup runs the whole start-up sequence through to a visible, laid-out window, so isShown
		// and view heights reflect what would be on screen.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private Activity open(Class<? extends Activity> cls) {
		return open(cls, new Intent(app, cls));
	}

	/** The shown view whose text is text, or null. */
	private static View find(View v, String text) {
		// Hidden subtrees are skipped, so the text of a collapsed section counts as absent; the
		// first match in depth-first order wins.
		if (!v.isShown()) {
			return null;
		}
		// Only the whole text counts; a view whose text merely contains text is not a match.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), text);
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	private static View find(Activity a, int textRes) {
		return find(a.getWindow().getDecorView(), a.getString(textRes));
	}

	/** Opens the launcher's activity and returns the terms screen it sends a new user to. */
	private Activity startToTerms() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// The launcher activity is resolved from the manifest rather than named, and then checked,
		// so a change to the launcher entry fails here.
		launch.setClassName(app, app.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo.name);
		assertEquals(CallLogActivity.class.getName(), launch.getComponent().getClassName());
		Activity log = open(CallLogActivity.class, launch);
		// With terms not yet accepted, the call log finishes itself at once and starts the terms
		// screen instead.
		assertTrue(log.isFinishing());
		Intent next = shadowOf(log).getNextStartedActivity();
		assertEquals(TermsActivity.class.getName(), next.getComponent().getClassName());
		Activity terms = open(TermsActivity.class, next);
		for (int hdr : new int[] {R.string.tou1_hdr, R.string.tou1, R.string.tou7_hdr, R.string.tou7, R.string.agree, R.string.cancel}) {
			assertTrue(app.getString(hdr), find(terms, hdr) != null);
		}
		assertTrue(terms.findViewById(R.id.logo).isShown());
		assertFalse(terms.findViewById(R.id.menu).isShown());
		return terms;
	}

	@Test
	public void firstStartShowsTermsUntilAgreed() throws InterruptedException {
		Activity terms = startToTerms();
		// Cancel closes the terms screen without starting anything and leaves terms unaccepted, so
		// the second startToTerms is again a first start.
		find(terms, R.string.cancel).performClick();
		assertTrue(terms.isFinishing());
		assertNull(shadowOf(terms).getNextStartedActivity());
		assertFalse(Settings.getInstance(app).getTermsAccepted());

		terms = startToTerms();
		find(terms, R.string.agree).performClick();
		assertTrue(terms.isFinishing());
		assertTrue(Settings.getInstance(app).getTermsAccepted());
		Intent next = shadowOf(terms).getNextStartedActivity();
		assertEquals(CallLogActivity.class.getName(), next.getComponent().getClassName());
		Activity log = open(CallLogActivity.class, next);
		assertFalse(log.isFinishing());
		// The empty-log message is not there immediately after opening, so this polls for up to
		// ten seconds, idling the main looper between tries.
		for (long end = System.currentTimeMillis() + 10000; find(log, R.string.call_log_empty) == null
				&& System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(find(log, R.string.call_log_empty) != null);
	}

	@Test
	public void screensSendNewUserToTerms() {
		for (Class<? extends Activity> cls : new Class[] {SettingsActivity.class, AboutActivity.class}) {
			Activity a = open(cls);
			assertTrue(cls.getSimpleName(), a.isFinishing());
			assertEquals(TermsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
	}

	/**
	 * Checks the shared header bar: the title's text and non-zero height, and whether the back and
	 * menu buttons are shown. A menu button must handle its click, and where back is shown, a
	 * click on the logo finishes the activity.
	 */
	private static void header(Activity a, int title, boolean back, boolean menu) {
		assertEquals(a.getString(title), ((TextView) a.findViewById(R.id.title)).getText().toString());
		assertTrue(a.findViewById(R.id.title).isShown() && a.findViewById(R.id.title).getHeight() > 0);
		assertEquals(back, a.findViewById(R.id.home_button).isShown());
		assertEquals(menu, a.findViewById(R.id.menu).isShown());
		if (menu) {
			assertTrue(a.findViewById(R.id.menu).performClick());
		}
		if (back) {
			a.findViewById(R.id.logo).performClick();
			assertTrue(a.isFinishing());
		}
	}

	@Test
	public void screensShowTheirContent() {
		Settings.getInstance(app).setTermsAccepted();
		Activity log = open(CallLogActivity.class);
		header(log, R.string.app_name, false, true);
		header(open(SettingsActivity.class), R.string.settings, true, true);
		Activity about = open(AboutActivity.class);
		// The about screen must show its version line and its help and terms entries.
		for (String text : new String[] {"Version: 2.0", about.getString(R.string.help), about.getString(R.string.terms)}) {
			assertTrue(text, find(about.getWindow().getDecorView(), text) != null);
		}
		header(about, R.string.about_ja_nuna, true, false);
		// The advanced settings screen only has to open without finishing itself.
		assertFalse(open(AdvansedSettingsActivity.class).isFinishing());

		// Each row holds a first header, its body, a second header and its body; the first row is
		// run on TermsActivity and the second on HelpActivity.
		int[][] sections = {{R.string.tou1_hdr, R.string.tou1, R.string.tou2_hdr, R.string.tou2},
				{R.string.help1_hdr, R.string.help1, R.string.help3_hdr, R.string.help3}};
		for (int[] s : sections) {
			Activity a = open(s[0] == R.string.tou1_hdr ? TermsActivity.class : HelpActivity.class);
			assertNull(find(a, s[1]));
			((View) find(a, s[0]).getParent()).performClick();
			assertTrue(find(a, s[1]) != null);
			((View) find(a, s[2]).getParent()).performClick();
			assertNull(find(a, s[1]));
			assertTrue(find(a, s[3]) != null);
			((View) find(a, s[2]).getParent()).performClick();
			assertNull(find(a, s[3]));
		}
	}

	@Test
	@Config(qualifiers = "h435dp")
	public void openingASectionScrollsByWhereItsHeaderEndsUp() {
		Settings.getInstance(app).setTermsAccepted();
		Activity terms = open(TermsActivity.class);
		((View) find(terms, R.string.tou2_hdr).getParent()).performClick();
		// Idling for 400 ms lets the section's opening, and any scroll it starts, run to the end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		// The second section closes, so the third header moves up out of the screen's lower third.
		((View) find(terms, R.string.tou3_hdr).getParent()).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		// Because the third header ends up outside the lower third, opening its section causes no
		// scroll and scrollY stays 0.
		assertEquals(0, terms.findViewById(R.id.scroll).getScrollY());
	}

	private Intent replaced(String pkg) {
		// Calls the receiver directly with a package: URI naming the updated package, and returns
		// the activity it started, or null if it started none.
		new PackageReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + pkg)));
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void packageReplacedShowsAboutUntilTermsAccepted() {
		// An update of another package starts nothing.
		assertNull(replaced("com.example.other"));
		Intent started = replaced(app.getPackageName());
		assertEquals(AboutActivity.class.getName(), started.getComponent().getClassName());
		// NEW_TASK must be set, since the activity is started from a receiver's context and not
		// from an activity.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
		Settings.getInstance(app).setTermsAccepted();
		// Once terms are accepted, an update of this app starts nothing.
		assertNull(replaced(app.getPackageName()));
	}
}
