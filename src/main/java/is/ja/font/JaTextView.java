/*
 * A TextView subclass that adds no behaviour and offers only the one-argument context constructor.
 */
package is.ja.font;

import android.content.Context;
import android.widget.TextView;

/**
 * The TextView that the app's expandable sections are built from.
 */
public class JaTextView extends TextView {

	public JaTextView(Context context) {
		super(context);
	}
}
