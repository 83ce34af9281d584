/*
 * Reads an activity's view tree as a user would see it. It walks the tree depth-first in child
 * order, taking the text of each shown TextView, and it can save a PNG of the drawn decor view.
 */
package is.ja.jandroid;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * What a person sees of an activity: its visible text, top to bottom, and a screenshot.
 */
final class Screens {

	static String visibleText(Activity activity) {
		return visibleText(activity.getWindow().getDecorView());
	}

	static String visibleText(View root) {
		StringBuilder sb = new StringBuilder();
		collect(root, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		// isShown is false when this view or any ancestor is not visible, so returning here skips
		// the whole hidden subtree.
		if (!v.isShown()) {
			return;
		}
		// Empty TextViews are skipped, so the result holds no blank lines; each text is followed
		// by one newline.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), sb);
			}
		}
	}

	/** Needs @GraphicsMode(NATIVE) for real pixels. */
	static void screenshot(Activity activity, String file) throws IOException {
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, so the activity must have been laid
		// out; Bitmap.createBitmap throws on a width or height of zero.
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument has no effect here.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
