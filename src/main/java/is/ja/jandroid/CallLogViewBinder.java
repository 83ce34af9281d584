/*
 * Fills call log list item views from cursor rows for a SimpleCursorAdapter. setViewValue
 * dispatches first on the target view's id (name, address, direction icon, expanded panel) and
 * otherwise on the column (number, error, occupation, timestamp). Returning true tells the adapter
 * the view is done; false lets it apply its default binding. Several handlers reach sibling views
 * through the view's parents, so they depend on the item layout's nesting. Layout params, a
 * reusable calendar and the month name table are built in the constructor.
 */
package is.ja.jandroid;

import android.content.Context;
import android.database.Cursor;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import is.ja.resultparser.Contact;

import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class CallLogViewBinder implements SimpleCursorAdapter.ViewBinder {
	
	private final Context context;
	/**
	 * Static, yet reassigned by every constructor call. Zero width with weight 1 or 2 makes a
	 * LinearLayout split spare width 1:2, centered, with 8px side and 6px vertical margins.
	 */
	private static LinearLayout.LayoutParams WEIGHT_1;
	private static LinearLayout.LayoutParams WEIGHT_2;
	/**
	 * Scratch calendar that formatTime overwrites on each call.
	 */
	private final GregorianCalendar cal;
	private final ContactAccessor contactAccessor;
	private HashMap<String, List<String>> abbrMonthNamesByLanguageCode;
	private final String TAG = "clvb";
	/**
	 * When true, setViewValue reports every view as bound without touching it, so the adapter's
	 * default binding is also suppressed and views keep their previous contents.
	 */
	public static boolean disableViewUpdate = false;

	CallLogViewBinder(Context context) {
		this.context = context;
		cal = new GregorianCalendar();
		contactAccessor = ContactAccessor.getInstance(context);
		WEIGHT_1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		WEIGHT_2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2.0f);
		WEIGHT_1.gravity = Gravity.CENTER;
		WEIGHT_2.gravity = Gravity.CENTER;
		WEIGHT_1.setMargins(8, 6, 8, 6);
		WEIGHT_2.setMargins(8, 6, 8, 6);
		initMonthNames();
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		boolean result;		
		if (disableViewUpdate) {
			result = true;
		}
		else {
			int id = view.getId();
			switch (id) {
			case R.id.name:
				handleNameAndOccupation((TextView) view, cursor);
				result = true;
				break;
			case R.id.address:
				handleAddressAndPostal((TextView) view, cursor, columnIndex);
				result = true;
				break;
			case R.id.outgoing:
				handleOutgoing(view, cursor, columnIndex);
				result = true;
				break;
			case R.id.expanded_info:
				handleExpandedInfo(view, cursor, columnIndex);
				result = true;
				break;
			default:
				// Column-based cases. Each column name is looked up on every call; a name the
				// cursor lacks gives -1, which never matches a real columnIndex, so result stays
				// false.
				result = false;
				if (columnIndex == cursor.getColumnIndex("last_number")) {
					//format phone number
					((TextView) view).setText(Util.formatNumber(cursor.getString(columnIndex)));
					result = true;
					break;
				}
				if (columnIndex == cursor.getColumnIndex("error_code")) {
					int err = cursor.getInt(columnIndex);
					// NO_ERROR and NOT_FOUND hide the view and leave result false. Other codes
					// show a message built from the code and the row's error_message column, and
					// getColumnIndexOrThrow throws if that column is absent.
					if (err == ErrorMessages.NO_ERROR || err == ErrorMessages.NOT_FOUND) {
						view.setVisibility(View.GONE);
					}
					else {
						view.setVisibility(View.VISIBLE);
						String serverErrMessage = cursor.getString(cursor.getColumnIndexOrThrow("error_message"));
						((TextView) view).setText(ErrorMessages.getMessage(context, err, serverErrMessage));
						result = true;
					}
					break;
				}
				if (columnIndex == cursor.getColumnIndex("occupation")) {
					 String occ = cursor.getString(columnIndex);
					 // A null or blank occupation leaves the visibility unchanged and returns
					 // false.
					 if (occ != null && occ.trim().length() > 0) {
						 ((TextView) view).setText(occ.trim());
						 view.setVisibility(View.VISIBLE);
						 result = true;
						 break;
					 }
					 break;
				}
				if (columnIndex == cursor.getColumnIndex("last_mod")) {
					// The column holds epoch milliseconds.
					long ms = cursor.getLong(columnIndex);
					((TextView) view).setText(formatTime(ms));
					result = true;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * The address and postal views share a parent. The address is trimmed and gets ", " only when
	 * both parts are non-empty, so "A" and "B" show as "A, " followed by "B". The whole parent is
	 * hidden when the address is empty, even if a postal value exists.
	 */
	private void handleAddressAndPostal(TextView view, Cursor cursor,
			int columnIndex) {
		
		View relativeParent = (View) view.getParent();
		TextView postView = (TextView) relativeParent.findViewById(R.id.post);
		assert postView != null;
		
		String address = cursor.getString(columnIndex);
		String post = cursor.getString(cursor.getColumnIndex("post"));
		if (address == null) address = "";
		address = address.trim();
		if (post == null) post = "";
		post = post.trim();
		if (address.length() > 0 && post.length() > 0) {
			address += ", ";
		}
		relativeParent.setVisibility((address.length() == 0) ? View.GONE : View.VISIBLE);
		view.setText(address);
		postView.setText(post);
	}

	/**
	 * The column holds numbers separated by spaces. The save button is hidden only when every
	 * non-empty number already has a contact. A null or unreadable column yields no numbers, which
	 * counts as all saved, and empty tokens from doubled spaces are ignored.
	 */
	private void handleExpandedInfo(View view, Cursor cursor, int columnIndex) {
  	String phones = null;
  	try {
    	phones = cursor.getString(columnIndex);
  	}  
  	catch (Exception e) {
			e.printStackTrace();
		}
  	String[] phonesArr;
  	if (phones == null) {
  		phonesArr = new String[0];
  	}
  	else {
  		phonesArr = phones.split(" ");
  	}
  	boolean allNumbersSaved = true;    	
  	for (String number : phonesArr) {
  		allNumbersSaved &= number == null || number.length() == 0 || contactAccessor.haveContactForPhone(number);
  	}
		View bbar = Util.getRelative(view, R.id.item_wrapper, R.id.expanded_info);
  	if (allNumbersSaved) {
  		bbar.findViewById(R.id.save_btn).setVisibility(View.GONE);
  	}
  	else {
  		bbar.findViewById(R.id.save_btn).setVisibility(View.VISIBLE);
  	}
	}

	private void handleOutgoing(View view, Cursor cursor, int columnIndex) {
		//hide outgoing calls vector icon if incoming
		int intDirection = cursor.getInt(columnIndex);
		// The stored int is the enum ordinal; a value outside the enum's range throws
		// ArrayIndexOutOfBoundsException.
		Contact.CallDirection direction = Contact.CallDirection.values()[intDirection];
		boolean out = direction == Contact.CallDirection.OUT;
		view.setVisibility(out ? View.VISIBLE : View.GONE);
	}

	/**
	 * Decides whether the occupation fits on the name's line. The name, spacer and occupation
	 * widths in pixels are summed and compared with the screen width minus the container's
	 * horizontal padding and the outer padding of the two text views. For example, a 1080px screen
	 * with 32px of padding allows 1048px; name 600 + space 20 + occupation 500 = 1120 exceeds
	 * that, so the occupation moves to its own line and the inline view is hidden.
	 */
	private void handleNameAndOccupation(TextView nameView, Cursor cursor) {
		View line1View = (View) nameView.getParent();
		assert line1View != null;
		View linesView = (View) line1View.getParent();
		assert linesView != null;
		
		View frameLayout = (View) linesView.getParent();
		assert frameLayout != null;
		
		TextView occupationWithNameView = (TextView) line1View.findViewById(R.id.occupation2);
		assert occupationWithNameView != null;
		TextView occupationAloneView = (TextView) linesView.findViewById(R.id.occupation);
		assert occupationAloneView != null;
		View textSpace = line1View.findViewById(R.id.textspace);
		assert textSpace != null;
		
		String name = getName(cursor);
		String occupation = getOccupation(cursor);      							
		boolean missed = getMissed(cursor);  
		
		// Missed incoming calls draw the name and the occupation in red, all others in grey.
		int color = getColorBasedOnMissed(missed);
		float nameWidth = name == null ? 0 : nameView.getPaint().measureText(name);
		float occWidth = occupation == null ? 0 : occupationWithNameView.getPaint().measureText(occupation);
		float spaceWidth = textSpace.getWidth();
		float widthIfSameLine = nameWidth + spaceWidth + occWidth;

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int horizontalParentMargins = frameLayout.getPaddingLeft() + frameLayout.getPaddingRight();
		horizontalParentMargins += nameView.getPaddingLeft() + occupationWithNameView.getPaddingRight();

		float maxAllowedWidth = metrics.widthPixels - horizontalParentMargins;

		nameView.setTextColor(color);
		nameView.setText(name);

		TextView occViewToUse = widthIfSameLine > maxAllowedWidth ? occupationAloneView : occupationWithNameView;
		TextView occViewToHide = widthIfSameLine > maxAllowedWidth ? occupationWithNameView : occupationAloneView;

		occViewToUse.setTextColor(color);		
		occViewToUse.setText(occupation);
		occViewToUse.setVisibility(View.VISIBLE);
		occViewToHide.setVisibility(View.GONE);
	}

	private int getColorBasedOnMissed(boolean missed) {
		return context.getResources().getColor(missed ? R.color.red : R.color.greyJa);
	}

	private String getName(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndex("name"));
	}

	private String getOccupation(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndex("occupation"));
	}

	private boolean getMissed(Cursor cursor) {
		int idxDirection = cursor.getColumnIndex("last_inout");
		int intDirection = cursor.getInt(idxDirection);
		// last_inout holds the CallDirection ordinal, with the same range rule as handleOutgoing.
		Contact.CallDirection callDirection = Contact.CallDirection.values()[intDirection];
		return  callDirection == Contact.CallDirection.IN_MISSED;      							
	}

	/**
	 * A time on the current day shows only H:mm. Other days get a date prefix, day-first for
	 * Icelandic and month-first otherwise, plus the last two digits of the year when it differs
	 * from the current one. For example, in English, day 5 of month index 2 last year at 9:07
	 * gives the third abbreviated month name, then " 5 '", the two-digit year, two spaces and
	 * "9:07".
	 */
	private StringBuilder formatTime(long ms) {
		// Today's day and year are read before cal moves to the row's time, because one calendar
		// holds both in turn.
		cal.setTimeInMillis(System.currentTimeMillis());
		int currDay = cal.get(GregorianCalendar.DAY_OF_YEAR);
		int currYear = cal.get(GregorianCalendar.YEAR);
		Date dt = new Date(ms);
		cal.setTime(dt);
		StringBuilder s = new StringBuilder();
		
		//strip out day and month if today
		if (cal.get(GregorianCalendar.DAY_OF_YEAR) != currDay || cal.get(GregorianCalendar.YEAR) != currYear) {
			String lang = Locale.getDefault().getLanguage();
			String monthStr = getMonthName(cal.get(GregorianCalendar.MONTH), lang);
			int day = cal.get(GregorianCalendar.DAY_OF_MONTH);
			if (lang.equals("is")) {
				s.append(day);
				s.append(". ");
				s.append(monthStr);
			}
			else {
				s.append(monthStr);
				s.append(" ");
				s.append(day);
			}
			if (cal.get(GregorianCalendar.YEAR) != currYear) {
				s.append(" '");
				String tmp = "" + cal.get(GregorianCalendar.YEAR);
				tmp = tmp.substring(2);
				s.append(tmp);	
			}
			s.append("  "); //double to create bigger gap
		}
		// The hour is unpadded and the minutes are padded, so 9 and 7 give "9:07".
		s.append(cal.get(GregorianCalendar.HOUR_OF_DAY));
		s.append(":");
		padNumber(s, cal.get(GregorianCalendar.MINUTE));
		return s;
	}

	//append a number with a leading zero if below 10
	private void padNumber(StringBuilder s, int i) {
		if (i < 10) {
			s.append("0");
		}
		s.append(i);
	}

	/**
	 * month is the calendar's zero-based index. Any language other than "is" or "en" falls back to
	 * the Icelandic list.
	 */
	private String getMonthName(int month, String lang) {
		List<String> monthNames = abbrMonthNamesByLanguageCode.get(lang);
		if (monthNames == null) {
			monthNames = abbrMonthNamesByLanguageCode.get("is");
		}
		return monthNames.get(month);
	}

	private void initMonthNames() {
		abbrMonthNamesByLanguageCode = new HashMap<String, List<String>>();
		// Each resource is split on single spaces and indexed by zero-based month, so it must hold
		// twelve names in calendar order or get(month) can go out of bounds.
		List<String> l = Arrays.asList(context.getString(R.string.months_abbr_is).split(" "));
		abbrMonthNamesByLanguageCode.put("is", l);
		
		l = Arrays.asList(context.getString(R.string.months_abbr_en).split(" "));
		abbrMonthNamesByLanguageCode.put("en", l);
	}
}
