/*
 * Shows a custom toast pinned to the top of the screen across its full width, built from an
 * inflated layout whose text view holds the message. One static toast is kept, so each new message
 * cancels the one still showing before it is replaced.
 */
package is.ja.jandroid;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class InfoToast {

	private static Toast toast;

	public static void showNoHdr(Context ctx, String message) {
		show(ctx, message, 0, Toast.LENGTH_LONG);
	}
	
	public static void show(Context ctx, String message) {
		show(ctx, message, 45, Toast.LENGTH_SHORT);
	}

	/**
	 * yOffset is given in dp and converted to pixels by Util.dpToPx; showNoHdr passes 0 and show
	 * passes 45.
	 */
	private static void show(Context ctx, String message, int yOffset,
			int length) {
		LayoutInflater inflater = (LayoutInflater) ctx
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.toast_feedback, null);

		TextView text = (TextView) layout.findViewById(R.id.text);

		text.setText(message);

		if (toast != null) {
			toast.cancel();
		}
		
		toast = new Toast(ctx);
		toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, Util
		        .dpToPx(yOffset));
		toast
		        .setDuration(length);
		toast.setView(layout);
		
		toast.show();
    }

}
