/*
 * Builds the app's custom dialogs through static factories: a number picker list, a text prompt, a
 * save prompt that also lists numbers, a lookup prompt and several confirm dialogs. Each one goes
 * through createDialog for its layout, transparent window and title. Prompt and confirm dialogs
 * are shown before they are returned, while the number picker is returned unshown. A
 * DialogCallback receives the tapped view and the entered text, which is null for confirmations.
 * When a SwipeListView is passed in, cancelling closes its opened rows.
 */
package is.ja.jandroid;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.SwipeListView;

import java.util.List;

public final class Dialogs extends DialogFragment {

	/**
	 * Called after the dialog is dismissed; txt is the trimmed input for prompts, the picked
	 * number for the picker and null for confirm dialogs.
	 */
	interface DialogCallback {
		void onOk(View v, String txt);
	}

	/**
	 * Not shown here, so the caller must call show. swl must not be null, because the cancel
	 * listener uses it without a check.
	 */
	public static Dialog createSelectNumberDialog(List<String> numbers, Context ctx, final SwipeListView swl, final DialogCallback cb) {
		final Dialog dialog = createDialog(ctx, R.layout.dialog_select_number,
				ctx.getResources().getString(R.string.select_number));
		ListView listView = (ListView) dialog.findViewById(R.id.number_list);
			listView.setAdapter(new PhoneNumberAdapter(ctx, numbers));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// Dismisses first, then reads the number from the tapped row's own text view, so
				// the callback gets exactly the string that was displayed.
				dialog.dismiss();
				String n = (String) ((TextView) view.findViewById(R.id.number)).getText();
				cb.onOk(view, n);
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				swl.closeOpenedItems();
				dialog.dismiss();
			}
		});
		return dialog;
	}

	public static Dialog createSaveDialog(String defaultName, List<String> numbers, Context ctx, final SwipeListView swl, final DialogCallback callback) {
		// createPromptDialog has already shown the dialog, so the number rows below are added to a
		// dialog that is already visible.
		Dialog dialog = createPromptDialog((String) ctx.getText(R.string.add_contact), (String) ctx.getText(R.string.save), defaultName, ctx, swl, callback);
		
		LinearLayout info = (LinearLayout)dialog.findViewById(R.id.info);
		info.setVisibility(LinearLayout.VISIBLE);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		info.setLayoutParams(lp);
		LayoutInflater inflater = LayoutInflater.from(ctx);

		// Adds one 50 dp row per number, with the mobile icon when Util.isMobile accepts the
		// number and the phone icon otherwise. An empty list leaves the info section visible but
		// empty.
		for (String number : numbers) {
			View root = inflater.inflate(R.layout.dialog_select_number_item, null);
			lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Util.dpToPx(50));
			root.setLayoutParams(lp);
			int iconId = Util.isMobile(number) ? R.drawable.mobile : R.drawable.white_phone_callview;
			ImageView img = (ImageView)root.findViewById(R.id.icon);
			img.setImageDrawable(ctx.getResources().getDrawable(iconId));
			TextView tv = (TextView)root.findViewById(R.id.number);
			tv.setText(number);
			tv.setPadding(0, 10, 0, 10);
			info.addView(root);
		}
		return dialog;
	}

	public static Dialog createLookupDialog(Context ctx, final DialogCallback callback) {
		// Starts with an empty input and no swipe list, so cancelling closes nothing.
		Dialog d = createPromptDialog((String) ctx.getText(R.string.lookup), (String) ctx.getText(R.string.ok_to_search), "", ctx, null, callback);
		View v = d.findViewById(R.id.bottom_line);
		v.setVisibility(View.VISIBLE);
		return d;
	}

	public static Dialog createPromptDialog(String title, String okBtnText, String initValue, Context ctx, final SwipeListView swl, final DialogCallback callback) {
		final Dialog dialog = createDialog(ctx, R.layout.dialog_prompt, title);
		final InputMethodManager mgr = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		final EditText input = (EditText)dialog.findViewById(R.id.contact);
		input.setText(initValue);
		final Button saveBtn = (Button) dialog.findViewById(R.id.ok);
		saveBtn.setText(okBtnText);
		// The keyboard is hidden before dismissing, and the callback gets trimmed text, so input
		// of only spaces arrives as an empty string.
		saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				mgr.hideSoftInputFromWindow(input.getWindowToken(), 0);
				dialog.dismiss();
				callback.onOk(v, input.getText().toString().trim());
			}
		});

		final Button cancelBtn = (Button) dialog.findViewById(R.id.cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				mgr.hideSoftInputFromWindow(input.getWindowToken(), 0);
				dialog.dismiss();
				if (swl != null) {
					swl.closeOpenedItems();
				}
			}
		});
		// Also covers dismissal by the back key or an outside touch, which skips both button
		// handlers.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mgr.hideSoftInputFromWindow(input.getWindowToken(), 0);
			}

		});


		dialog.show();
		// Show the keyboard shortly after the dialog has been shown
		Thread t = new Thread() {
			public void run() {
				try {
					// An interrupt only cuts the 100 ms wait short; the keyboard is still
					// requested.
					sleep(100);
				} catch (InterruptedException e) {
				}
				mgr.showSoftInput(input, InputMethodManager.SHOW_FORCED);
			}
		};
		t.start();
		return dialog;
	}

	public static Dialog createDeleteDialog(String name, Context ctx, final SwipeListView swl, final DialogCallback callback) {
		// A blank name adds no quoted part. For example, name "Notes" gives the delete text
		// followed by " 'Notes'?", while "  " gives the delete text followed by "?".
		String s = name.trim().length() > 0 ? (" '" + name + "'") : "";

		return createConfirmDialog(ctx.getString(R.string.delete) +
									s + "?",
									ctx.getString(R.string.ok_to_delete),
									ctx,
									swl,
									callback);
	}

	public static Dialog createClearLogDialog(Context ctx, DialogCallback callback) {
		// Keeps the layout's own OK label and passes no swipe list.
		return createConfirmDialog(ctx.getText(R.string.delete_all_entries_q) + "?",
								   ctx,
								   null,
								   callback);
	}

	public static Dialog createConfirmDialog(String title, Context ctx, SwipeListView swl, DialogCallback callback) {
		// A null okBtnText keeps the label defined in the confirm layout.
		return createConfirmDialog(title, null, ctx, swl, callback);
	}

	public static Dialog createConfirmDialog(String title, String okBtnText, Context ctx, final SwipeListView swl, final DialogCallback callback) {
		final Dialog dialog = createDialog(ctx, R.layout.dialog_confirm, title);

		final Button saveBtn = (Button) dialog.findViewById(R.id.ok);
		if (okBtnText != null) {
			saveBtn.setText(okBtnText);
		}
		saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				dialog.dismiss();
				// Confirm dialogs have no input, so the text argument is always null.
				callback.onOk(v, null);
			}
		});

		final Button cancelBtn = (Button) dialog.findViewById(R.id.cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				dialog.dismiss();
				if (swl != null) {
					swl.closeOpenedItems();
				}
			}
		});
		dialog.show();
		return dialog;
	}

	private static Dialog createDialog(Context ctx, int layout, String title) {
		// Every dialog gets the CustDialog style; callers attach any listeners and decide when to
		// show it.
		final Dialog dialog = new Dialog(ctx, R.style.CustDialog);
		dialog.setContentView(layout);
		// The window is transparent, so only the layout's own background shows.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setTitle(title);
		return dialog;
	}
}
