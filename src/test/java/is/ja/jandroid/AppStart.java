/*
 * Follows the chain of started activities. Each one is built and brought to resumed by setup, and
 * the intent it started, if any, becomes the next screen. The run therefore ends at the first
 * screen that starts nothing. Screens supplies both the text dump and the picture.
 */
package is.ja.jandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the launcher does (README: the start command): the application from the
 * manifest, then its MAIN/LAUNCHER activity and each activity that one opens. Prints each
 * screen's visible text and writes the last screen to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		// The first resolved launcher activity is used; if none resolves, get(0) throws here.
		ResolveInfo info = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
		Activity screen = null;
		Intent next = launch.setClassName(app, info.activityInfo.name);
		while (next != null) {
			screen = (Activity) Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			// Screens that called finish during setup are marked, but they are still printed and
			// followed.
			System.out.println("== " + screen.getClass().getSimpleName() + (screen.isFinishing() ? " (finished)" : ""));
			System.out.print(Screens.visibleText(screen));
			next = shadowOf(screen).getNextStartedActivity();
		}
		Screens.screenshot(screen, "target/start.png");
		System.out.println("== screenshot: target/start.png");
	}
}
