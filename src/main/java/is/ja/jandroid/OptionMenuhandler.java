/*
 * Inflates the options menu and handles its items for any activity: a search that opens a web
 * lookup, the settings and about screens, and clearing the result log. Each choice is logged as a
 * satisfaction event. Each activity it starts carries REORDER_TO_FRONT, so an instance already
 * running is brought forward instead of stacked again.
 */
package is.ja.jandroid;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import is.ja.log.Event;

public class OptionMenuhandler {

	static final String HTTP_M_JA_IS = "http://directory.example/";

	/**
	 * Returns true for the four handled items and false for any other, so the activity can fall
	 * back to its default handling.
	 */
	public boolean onOptionsItemSelected(MenuItem item, final Activity activity) {
		final ResultDbAdapter db = ResultDbAdapter.getInstance(activity);
		switch (item.getItemId()) {
			case R.id.lookup:
				Event.log(activity, "satisfaction", "menu-search");
				Dialogs.createLookupDialog(activity, new Dialogs.DialogCallback() {
					@Override
					public void onOk(View v, String text) {
						// The dialog text is encoded as the q parameter and followed by the client
						// parameters from Util.
						Uri uri = Uri.parse(HTTP_M_JA_IS + "?" + API.encode("q", text) + "&" + Util.getClientParameter(activity) );	
						activity.startActivity(createIntent(uri));
						Event.log(activity, "satisfaction", "dialog-search-input-search");
					}
				});
		        return true;
			case R.id.settings:
				Event.log(activity, "satisfaction", "menu-settings");
				activity.startActivity(createIntent(activity, SettingsActivity.class));
		        return true;
			case R.id.about:
				Event.log(activity, "satisfaction", "menu-about");
				activity.startActivity(createIntent(activity, AboutActivity.class));
		        return true;
			case R.id.clear_log:
				Event.log(activity, "satisfaction", "menu-clear-log");
				// The confirm dialog appears only when the log has entries; the item counts as
				// handled either way, and the delete runs only after the user confirms.
				if (db.getAllresultsCount() != 0) {
					Dialogs.createClearLogDialog(activity, new Dialogs.DialogCallback() {
						@Override
						public void onOk(View v, String text) {
							db.deleteAll();
							db.close();
							Event.log(activity, "satisfaction", "dialog-clear-log-confirmation-ok");
						}
					});
				}
		        return true;
			default:
				return false;
	    }
    }

	private Intent createIntent(Uri uri) {
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		it.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		return it;
    }
	
	private Intent createIntent(Activity activity, @SuppressWarnings("rawtypes") Class nextActivity) {
		Intent it = new Intent(activity, nextActivity);
		it.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		return it;
    }

	public boolean onCreateOptionsMenu(Menu menu, Activity activity) {
		MenuInflater inflater = activity.getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
    }
}
