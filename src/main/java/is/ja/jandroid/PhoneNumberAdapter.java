/*
 * Binds a list of number strings. Each row is inflated from dialog_select_number_item, or
 * recycled, and gets the number plus an icon chosen by Util.isMobile.
 */
package is.ja.jandroid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the select-number dialog: an icon for mobile or other numbers, and the number.
 */
public class PhoneNumberAdapter extends ArrayAdapter<String> {

	public PhoneNumberAdapter(Context context, List<String> numbers) {
		super(context, R.layout.dialog_select_number_item, numbers);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// A recycled row is reused as it is. Only a missing row is inflated, with false so that
		// the list does the attaching.
		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(R.layout.dialog_select_number_item, parent, false);
		}
		String number = getItem(position);
		ImageView icon = (ImageView) row.findViewById(R.id.icon);
		icon.setImageResource(Util.isMobile(number) ? R.drawable.mobile : R.drawable.white_phone_callview);
		((TextView) row.findViewById(R.id.number)).setText(number);
		return row;
	}
}
