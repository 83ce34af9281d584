/*
 * Shows stored call lookup results in a swipeable list and lets the user call, text, save, delete
 * or open a row's entry in a web directory. onCreate opens the database, sets up the cursor
 * adapter and starts the loader, whose cursor arrives in onLoadFinished. A list click records
 * selectedPos, and each expand-menu handler reads that row's cursor. onResume creates the AsyncAPI
 * and onPause closes it, so `api` is only valid between them. Deleting a row first swaps in a
 * cursor that hides it, then deletes it from the database, then slides the remaining rows from
 * their old positions to their new ones.
 */
package is.ja.jandroid;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.LoaderManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;
import com.crashlytics.android.Crashlytics;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.google.analytics.tracking.android.EasyTracker;

import is.ja.log.Event;
import is.ja.log.EventIds;
import is.ja.log.LogConst;
import is.ja.resultparser.Contact;
import is.ja.resultparser.JaLookupException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CallLogActivity extends ListActivity implements LoaderManager.LoaderCallbacks<Cursor>, EventIds{

	/**
	 * Shared by every instance; set in onCreate, used by the error-update thread, animateRemoval
	 * and onSave, and closed in onDestroy.
	 */
	private static ResultDbAdapter db;
	/**
	 * Length in milliseconds of each row's slide in animateRemoval.
	 */
	private static int MOVE_DURATION = 600;

	private static final int NO_ROW_SELECTED = -1;

	public static final String TAG = "CallHistory";

	private AsyncAPI api;

	private static final String SELECTED_ID = "id";
	/**
	 * List position of the last clicked row, set in onListItemClick; the menu handlers read it,
	 * and delete and save set it back to NO_ROW_SELECTED.
	 */
	int selectedPos = NO_ROW_SELECTED;

	private static final int LOADER_ID = 1;

	private String userId;

	private SimpleCursorAdapter cursorAdapter;
	private SwipeListView swl;

	void setSelectedPos(int selectedPos) {
		this.selectedPos = selectedPos;
	}

	OptionMenuhandler optionMenuHandler = new OptionMenuhandler();

	/**
	 * Get a ListAdapter for use in populating the views
	 * 
	 * @return
	 */
	ListAdapter getAdapter(){
		// TODO: Ekki koda beint hvert field á að fara og hvaða id
		String[] from = new String[]{"last_inout", "last_number", "name", "error_code", "error_message", "street_address", "address", "last_mod", "contact_type", "slug"};

		// Columns pair with view ids by index, so the arrays' order must match; a 0 id pairs a
		// column with no view. The cursor starts null and is supplied later by onLoadFinished.
		return new SimpleCursorAdapter(this, R.layout.callitem, null, from, new int[]{R.id.outgoing,R.id.this_number, R.id.name,R.id.error,0,R.id.address, R.id.expanded_info, R.id.date, 0}, 0);
	}

	/**
	 * Get a use one of the many setListener thingies swipeListView has. . . 
	 * @param swl
	 * @return
	 */
	CallLogSwipeListener getSwipeListener(SwipeListView swl){
		return new CallLogSwipeListener(swl, this);
	}

	private void debugAddContact(String n, int error){
		// Adds an error entry for number n through the normal error path, with a random int from 0
		// to 9999999 as one of its arguments and the given code wrapped in a JaLookupException.
		new APICallbackHandler(null, getApplicationContext()).handleError(n, Contact.CallDirection.IN, false, false, (int) (Math.random()*10000000), false, new JaLookupException(error));
	}

	private void debugAddContact(String n){
		debugAddContact(n, ErrorMessages.NO_DATA_CONNECTION);
	}

	@SuppressWarnings("unused")
	private void debugAddContacts(){
	}


	//TODO: Taka inn í activity activity á að nota fragment!!!!!!!!!!!!!!!
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Crash reporting starts before any other setup, so failures later in onCreate are
		// reported.
		Crashlytics.start(this);
		ResourceFactory.getDb().openForWrite();

		/* Bugsense */
		BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");

		Event.log(this, "satisfaction", "app-start-open");
		TelephonyManager tMgr =(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Kept so onStart can set the same BugSense user again on each new session.
		userId = tMgr.getDeviceId();
		BugSenseHandler.setUserIdentifier(userId);



		// True only when the app was built with the debuggable flag set.
		final boolean debuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
		if (debuggable)
			debugAddContacts();

		setContent();
		ListAdapter adapter = getAdapter();

		// An adapter that is no SimpleCursorAdapter (the tutorial's) is set on the list as it is;
		// on the ClassCastException the field gets an adapter whose setViewBinder does nothing.
		try{
			setListAdapter(adapter);
			cursorAdapter = (SimpleCursorAdapter) adapter;
			cursorAdapter.setViewBinder(new CallLogViewBinder(this));
			// Only reached when the cast succeeds; the loader comes from onCreateLoader, and its
			// rows arrive in onLoadFinished.
			getLoaderManager().initLoader(LOADER_ID, null, this);
		} catch (ClassCastException e){
			// Þetta eru engar fréttir
			cursorAdapter = new SimpleCursorAdapter(this, 0, null, null, null, 0){
				@Override
				public void setViewBinder(ViewBinder b) {}
			};
		}

		// finish() only marks the activity to close, so the rest of onCreate still runs after
		// TermsActivity is started.
		if(!Settings.getInstance(getApplicationContext()).getTermsAccepted()) {
			this.finish();
			startActivity(new Intent(this, TermsActivity.class));
		}

		Bundle b = getIntent().getExtras();
		// An incoming "id" extra clears any row selection.
		if (b != null && b.containsKey("id")) {
			selectedPos = NO_ROW_SELECTED;
		}

		db = ResultDbAdapter.getInstance(this);
		db.openForRead();

		// The calllist layout's list must be a SwipeListView, or this cast throws.
		swl = (SwipeListView) getListView();
		swl.setSwipeListViewListener(getSwipeListener(swl));

	}

	void setContent() {
		// The window feature must be requested before setContentView; Android throws if content is
		// added first.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.calllist);
				
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.header_bar);
		Util.setActionBarTitle(this, R.string.app_name, true);
				
		// The spinner lives in the custom title bar, not the list layout, so it is looked up from
		// the root view.
		ProgressWheel progressWheel = (ProgressWheel) getListView().getRootView().findViewById(R.id.hdr_lookup_spinner);
		HeaderProgressWheel.init(progressWheel, this);
	}

	/**
	 * Simulate a click on this error entry, if any. 
	 * 
	 * Also handles managing clicks on 'no internet' error messages
	 * @param wrapperView - the view of the list item
	 */
	void updateErrors(final View wrapperView){
		/* If there was a connectivity error, handle it here */
		if(wrapperView.findViewById(R.id.error).getVisibility() == View.VISIBLE){

			// TODO: Fix for gone phone numbers
			// Read from the row's view on the UI thread, so this is the number as shown.
			final String phone = (String) ((TextView)wrapperView.findViewById(R.id.this_number)).getText();
			// The database work and lookups run off the UI thread; the count of updated entries is
			// logged when they finish.
			new Thread() {

				@Override
				public void run() {

					// When an error entry is clicked, simulate a click
					// on all the errors with the same phone number
					//TODO: Telja alla sem urðu fyrir uuid og senda í apped. Mun hjálpa þegar menn klikka á takkann
					// Other option: Senda fljótandi contact og öll númer
					final int count = db.updateErrors(api, phone);

					Event.log(CallLogActivity.this, "satisfaction", "search-lookup-on-error-entry-click",
							"count", count);
				}
			}.start();// end thread

		}
	}

	/**
	 * Back to no expanded row: null view and position -1.
	 */
	public void resetCurrentlyExpandedView() {
		currentlyExpandedView = null;
		currentlyExpandedPos = -1;
	}

	/**
	 * The row panel that is expanded and its list position, or null and -1 when none is.
	 */
	ViewGroup currentlyExpandedView = null;
	int currentlyExpandedPos = -1;
	public void setCurrentlyExpandedView(ViewGroup v, int position) {
		currentlyExpandedView = v;
		currentlyExpandedPos = position;
	}
	public ViewGroup getCurrentlyExpandedView() {
		return currentlyExpandedView;
	}

	public String getClusterId() {
		return "";
	}

	public int getNameId() {
		// Returns the selected row's ja_id column, or -1 when no row is selected.
		if (selectedPos == NO_ROW_SELECTED) return -1;

		Cursor c = (Cursor) cursorAdapter.getItem(selectedPos);
		int colIdx = c.getColumnIndex("ja_id");
		return c.getInt(colIdx);
	}

	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// A new loader on each call; the id and args are not used.
		return new MyCursorLoader(this);
	}

	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Only loader id 1 is handled; the empty-list text is shown exactly when the new cursor
		// has no rows.
		if (loader.getId() == LOADER_ID) {
			cursorAdapter.swapCursor(cursor);
			findViewById(R.id.emptyCallLogText).setVisibility(
					cursor.getCount() == 0 ? View.VISIBLE : View.GONE);
		}
	}

	public void onLoaderReset(Loader<Cursor> loader) {
		// Lets go of the old cursor so the adapter holds no closed data.
		cursorAdapter.swapCursor(null);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Analytics and BugSense sessions are opened here and closed in onStop, one pair per
		// visible period.
		EasyTracker.getInstance(this).activityStart(this);
		BugSenseHandler.startSession(this);
		BugSenseHandler.setUserIdentifier(userId);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
		BugSenseHandler.closeSession(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rows left swiped open are closed, and a fresh AsyncAPI replaces the one closed in
		// onPause.
		swl.closeOpenedItems();
		api = new AsyncAPI(this);
		NotificationManager nm = (NotificationManager) getSystemService(
				Context.NOTIFICATION_SERVICE);
		// Cancels the notification with id 0.
		nm.cancel(0);
	}

	@Override
	public void onPause() {
		super.onPause();
		api.close();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		db.close();
	}


	/**
	 * Item id to top pixel of each visible row before a removal; filled and read by
	 * animateRemoval, then cleared.
	 */
	private HashMap<Long, Integer> mItemIdTopMap = new HashMap<Long, Integer>();

	/**
	 * Records the top of every visible row except the removed one, hides that row, deletes it, and
	 * on the next draw moves each row from its old top to its new one. Example: a row whose top
	 * was 300 and is now 200 starts at translationY 100 and slides to 0 over 600 ms.
	 */
	private void animateRemoval(final ListView listview, View viewToRemove, int id) {
		int firstVisiblePosition = listview.getFirstVisiblePosition();
		int positionToRemove = 0;
		for (int i = 0; i < listview.getChildCount(); ++i) {
			View child = listview.getChildAt(i);
			if (child != viewToRemove) {
				int position = firstVisiblePosition + i;
				long itemId = cursorAdapter.getItemId(position);
				mItemIdTopMap.put(itemId, child.getTop());
			} else {
				positionToRemove = firstVisiblePosition + i;
			}
		}
		// The wrapper hides positionToRemove at once, so the list lays out without the row before
		// the deletion reaches the loader.
		CursorWithDelete newCursor = new CursorWithDelete(cursorAdapter.getCursor(), positionToRemove);
		cursorAdapter.swapCursor(newCursor);
		db.deleteResult(id);		

		// on next layout pass, animate list items
		final ViewTreeObserver observer = listview.getViewTreeObserver();
		observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			public boolean onPreDraw() {
				// Removed first so this runs on one draw only.
				observer.removeOnPreDrawListener(this);

				boolean firstAnimation = true;
				int firstVisiblePosition = listview.getFirstVisiblePosition();
				for (int i = 0; i < listview.getChildCount(); ++i) {
					final View child = listview.getChildAt(i);
					int position = firstVisiblePosition + i;
					long itemId = cursorAdapter.getItemId(position);
					// Null when the row was not on screen before the removal, such as one scrolled
					// into view.
					Integer startTop = mItemIdTopMap.get(itemId);
					int top = child.getTop();

					if (startTop != null) {
						// startTop unboxes here, so this compares the pixel values.
						if (startTop != top) {
							int delta = startTop - top;
							child.setTranslationY(delta);
							child.animate().setDuration(MOVE_DURATION)
							.translationY(0);
							// Only the first animated row gets the end listener that re-enables
							// the list.
							if (firstAnimation) {
								child.animate().setListener(
										new AnimatorListenerAdapter() {
											@Override
											public void onAnimationEnd(
													Animator animation) {
												swl.setEnabled(true);
											}
										}
										);
								firstAnimation = false;
							}
						}
					} else {
						// Animate new views along with the others. The
						// catch is that they did not exist in the start
						// state, so we must calculate their starting
						// position based on neighboring views.
						int childHeight = child.getHeight()
								+ listview.getDividerHeight();
						// A new row below the top starts one row height plus divider lower, and a
						// new top row starts one higher; with height 80 and divider 2, delta is
						// +82 or -82, since top is added and then taken away.
						int delta = top + (i > 0 ? childHeight : -childHeight);
						delta -= top;
						child.setTranslationY(delta);
						child.animate().setDuration(MOVE_DURATION)
						.translationY(0);
						if (firstAnimation) {
							child.animate().setListener(
									new AnimatorListenerAdapter() {
										public void onAnimationEnd(
												Animator animation) {
											swl.setEnabled(true);
										}
									});
							firstAnimation = false;
						}
					}
				}
				// Cleared so the next removal starts from an empty map.
				mItemIdTopMap.clear();
				return true;
			}
		});
	}

	/**
	 * Turns a list position into a child index; first visible 10 and position 12 give child 2.
	 */
	int getRelativePosition(int absPosition) {
		return absPosition- swl.getFirstVisiblePosition();
	}	

	/************************************* onClick **********************************************/

	// Swipelistview's expand menu
	public void onCall(View v) {
		boolean call = true;
		onCall(call,this);
	}

	// Swipelistview's expand menu
	public void onSms(View v) {
		boolean call = false;
		onCall(call,this);
	}

	/**
	 * Defaults to choosing among the row's stored numbers rather than last_number.
	 */
	void onCall(boolean call, Context context) {
		onCall(call,context,false);
	}

	void onCall(final boolean call, final Context context, boolean useActualNumber) {
		Cursor c = (Cursor)swl.getAdapter().getItem(selectedPos);
		final List<String> numbers = getNumbers(c);
		final String type =c.getString(c.getColumnIndex("contact_type"));

		// The empty check comes first, so a row with no numbers is refused even when
		// useActualNumber is set.
		if (numbers.size()==0){
			InfoToast.show(this, "Cannot "+(call?"call":"sms")+" secret number.");
		} else if (useActualNumber) {
			String n = c.getString(c.getColumnIndex("last_number"));
			callOrSms(call, n, context,type);

		} else if (numbers.size()==1) {
			callOrSms(call, numbers.get(0), context,type);

		} else {
			// With two or more numbers, the user picks one in a dialog and the callback places the
			// call or SMS.
			Dialog d = Dialogs.createSelectNumberDialog(numbers, context, swl, new Dialogs.DialogCallback() {

				@Override
				public void onOk(View view, String number) {
					callOrSms(call, number, context,type);
				}
			});
			d.show();
		}
	}


	List<String> getNumbers() {
		Cursor c = (Cursor)cursorAdapter.getItem(selectedPos);
		return getNumbers(c);
	}

	int getError() {
		Cursor c = (Cursor)cursorAdapter.getItem(selectedPos);
		return c.getInt(c.getColumnIndex("error_code"));
	}

	/**
	 * Splits the row's address column on whitespace and formats each part; "a  b" gives two
	 * numbers, and a null column gives an empty list.
	 */
	private List<String> getNumbers(Cursor c) {
		String numbersAsString = c.getString(c.getColumnIndex("address"));
		List<String> numbers = new ArrayList<String>();
		if (numbersAsString != null) {
			// Split on runs of whitespace; a null address gives an empty list, and an empty entry
			// (a secret number's) is no number.
			String[] n = numbersAsString.split("\\s+");
			for (String fn : n) {
				if (fn.length() > 0) numbers.add(Util.formatNumber(fn));
			}
		}
		return numbers;	
	}


	private void callOrSms(boolean call, String number, Context context,final String type) {
		// ACTION_CALL with a tel: URI dials directly, while ACTION_VIEW with an sms: URI opens
		// messaging.
		Intent callIntent = new Intent(call?Intent.ACTION_CALL:Intent.ACTION_VIEW);
		callIntent.setData(Uri.parse((call?"tel:":"sms:") + number));
		context.startActivity(callIntent);

		// LogConst.getLogEvent picks one of three event names by the row's contact_type.
		Event.log(this, "satisfaction",
				call?LogConst.getLogEvent(type, "call-log-listing-call-person", "call-log-listing-call-company", "call-log-listing-call-unknown"):
					LogConst.getLogEvent(type, "call-log-listing-send-sms-person", "call-log-listing-send-sms-company", "call-log-listing-send-sms-unknown")
				).putFrom(this);
	}

	/**
	 * btn_delete.onClick()
	 * @param v
	 */
	// Swipelistview's expand menu
	public void onDelete(View v) {
		// Type, name and _id are read now, while selectedPos still points at the row.
		SQLiteCursor cList = ((SQLiteCursor) getListView().getItemAtPosition(selectedPos));
		final String type = cList.getString(cList.getColumnIndex("contact_type"));
		String name = cList.getString(cList.getColumnIndex("name"));
		final int id = cList.getInt(cList.getColumnIndex("_id"));

		Event.log(this, "satisfaction", LogConst.getLogEvent(type,
				"call-log-listing-delete-person", "call-log-listing-delete-company", "call-log-listing-delete-unknown")).putFrom(this);

		Dialogs.createDeleteDialog(name, this, swl, new Dialogs.DialogCallback() {
			@Override
			public void onOk(View view, String text) {
				// The row's child index among the visible views, as in getRelativePosition.
				final int visibleChild = selectedPos-swl.getFirstVisiblePosition();
				final View frontView =swl.getChildAt(visibleChild);
				final View bbar = frontView.findViewById(R.id.expanded_info);

				// The expanded panel collapses first, and the row's removal animation starts only
				// when the collapse ends.
				YAAnimator.collapse(bbar, false,  new YAAnimator.AnimationCallback() {					
					@Override
					public void animationEnd() {
						animateRemoval(swl, frontView, id);
					}
				});

				// Runs before the collapse ends, so the animation relies on the captured frontView
				// and id, not on selectedPos.
				resetCurrentlyExpandedView();
				selectedPos = NO_ROW_SELECTED;

				InfoToast.show(getApplicationContext(), getApplicationContext().getString(R.string.delete_contact));
				swl.closeOpenedItems();

				Event.log(CallLogActivity.this, "satisfaction", LogConst.getLogEvent(type,
						"dialog-delete-call-log-entry-delete-person", "dialog-delete-call-log-entry-delete-company", "dialog-delete-call-log-entry-delete-unknown")).putFrom(CallLogActivity.this);
			}
		});
	}

	public void onSave(View v){
		onSave(v,false);
	}

	/**
	 * Save button onClick. Save number to address book.
	 * @param v
	 * @param longClick
	 */
	public void onSave(View v, boolean longClick) {
		Log.d(TAG, "Saving...");

		final ContactAccessor ca = ContactAccessor.getInstance(this);

		// Every value the dialog callback needs is read here, before selectedPos is reset.
		final SQLiteCursor sel = ((SQLiteCursor) getListView().getItemAtPosition(selectedPos));
		final String type = sel.getString(sel.getColumnIndex("contact_type"));
		final int id = sel.getInt(sel.getColumnIndex("_id"));

		String name = sel.getString(sel.getColumnIndex("name"));
		final List<String> numbers = getNumbers(sel);
		final int error = sel.getInt(sel.getColumnIndex("error_code"));
		// No name found for the number, so don't suggest one
		if (error == ErrorMessages.NOT_FOUND) name = "";

		String s = longClick?"long-click":"button";
		Event.log(this, "satisfaction", LogConst.getLogEvent(type,
				"call-log-listing-save-contact-person", 
				"call-log-listing-save-contact-company", 
				"call-log-listing-save-contact-unknown"), s).putFrom(this);
		Dialogs.createSaveDialog(name, numbers, this, swl, new Dialogs.DialogCallback() {
			public void onOk(View view, String newName) {
				// A long press saves with no panel open.
				if (currentlyExpandedView != null) YAAnimator.collapse(currentlyExpandedView, false);
				resetCurrentlyExpandedView();
				// The contact is read back by row id, renamed, added to the address book, and then
				// renamed in the database too.
				Contact contact = db.findContactFromId((long) id);
				contact.setNafn(newName);

				ca.add(contact);
				db.updateName(id, newName);

				selectedPos = NO_ROW_SELECTED;

				swl.closeOpenedItems();
				InfoToast.show(getApplicationContext(), getApplicationContext().getString(R.string.save_contact));

				Event.log(CallLogActivity.this, "satisfaction", LogConst.getLogEvent(type,
						"dialog-save-contact-save-person", "dialog-save-contact-save-company", "dialog-save-contact-save-unknown")).putFrom(contact);
			}
		});
	}

	/* More button onClick listener */
	public void onMore(View v) {
		// The number is read from the row's shown text with its spaces removed.
		String longNumber =  ((String) (((TextView) Util.getRelative(v, R.id.item_wrapper, R.id.this_number))
				.getText())).replace(" ", "");

		SQLiteCursor sel = ((SQLiteCursor) getListView().getItemAtPosition(selectedPos));

		// Persons and unknown numbers get a query with the number, and companies get a path built
		// from their slug.
		String url = "http://directory.example/";
		// Call log listing more
		if (Contact.ContactType.getType(sel) == Contact.ContactType.PERSON ||
				Contact.ContactType.getType(sel) == Contact.ContactType.UNKNOWN ) {
			url += "?" + API.encode("q", longNumber) + "&"
					+ Util.getClientParameter(this);

			Event.log(this, "satisfaction",
					Contact.ContactType.getType(sel)==Contact.ContactType.PERSON? 
							"call-log-listing-ja-is-person"
							: "call-log-listing-ja-is-unknown").putFrom(this);

		} else {
			String slug = sel.getString(sel
					.getColumnIndex("slug"));
			url += slug + "/?"
					+ Util.getClientParameter(this);

			Event.log(this, "satisfaction", "call-log-listing-ja-is-company").putFrom(this);
		}

		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// Brings an existing instance of the target activity to the front instead of starting
		// another.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}

	/************************************* onClick END **********************************************/

	/**
	 * parent.onItemClick
	 */	  
	@Override
	public void onListItemClick(ListView parent, View view, int position, long id) {
		super.onListItemClick(parent, view, position, id);

		// Only records the position; the menu handlers act on it.
		selectedPos = position;
	}

	/**
	 * Loader for our cursor
	 *
	 */
	public static final class MyCursorLoader extends SimpleCursorLoader {

		/**
		 * Forces a reload when the cursor reports a change; setNotificationUri makes changes
		 * notified on DB_URI reach it.
		 */
		final ForceLoadContentObserver observer = new ForceLoadContentObserver();

		private ResultDbAdapter rdb;

		public MyCursorLoader(Context context) {
			super(context);
			// The database is opened for reading when the loader is built, before any background
			// load.
			rdb = ResultDbAdapter.getInstance(context).openForRead();
		}

		@Override
		public Cursor loadInBackground() {
			Cursor c = rdb.fetchAllresults();
			c.registerContentObserver(observer);
			c.setNotificationUri(getContext().getContentResolver(), ResultDbAdapter.DB_URI);
			return c;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return optionMenuHandler.onCreateOptionsMenu(menu,this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The shared handler gets the item first, and the platform handles it only when the
		// handler returns false.
		return optionMenuHandler.onOptionsItemSelected(item,this) || super.onOptionsItemSelected(item);
	}

	public void onOptionsMenu(View view) {
		// Lets a button in the layout open the options menu.
		this.openOptionsMenu();
	}

}
