/*
 * Reads and writes the device address book through the ContactsContract provider. A lookup goes
 * through the phone lookup filter and tries the number both without and with the "+354" prefix.
 * Saving a contact builds one batch: a raw contact insert first, then data rows for the name, job
 * title, optional group membership, each phone number and the postal address. Each data row points
 * back at that first insert by its position in the batch. The batch is applied in one applyBatch
 * call, and any failure is only logged.
 */
package is.ja.jandroid;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import is.ja.resultparser.Contact;
import is.ja.resultparser.Phone;

import java.util.ArrayList;

public class ContactAccessorNewApi extends ContactAccessor {
	private static final String GSM = "gsm";
	private static final String GENERAL = "general";
	private Context mContext;

	public ContactAccessorNewApi(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	public boolean haveContactForPhone(String phone) {
		// look the number up both without and with the country code
		if (phone.startsWith("+354")) {
			// Example: "+354 5551234" becomes "5551234", so the lookups below try "5551234" and
			// then "+3545551234".
			phone = phone.substring("+354".length()).trim();
		}
		// The second lookup only runs when the first one finds nothing.
		return haveContactForExactPhone(phone) || haveContactForExactPhone("+354" + phone);
	}

	boolean haveContactForExactPhone(String phone) {
		boolean ret = false;
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
		ContentResolver resolver = getContext().getContentResolver();
		// An empty projection is enough because only whether a row exists matters; a null cursor
		// counts as not found.
		String[] projection = new String[] {};
		Cursor c = resolver.query(uri, projection, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				ret = true;
			}
			c.close();
		}
		Log.d("ContactAccessor", phone + " found: " + ret);
		return ret;
	}

	@Override
	void add(Contact contact) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// Always 0, since the list is still empty; every data row below refers back to the raw
		// contact inserted at this position, so that insert must stay first in the list.
		int					rawContactInsertIndex = ops.size();
		String account_type = Settings.getInstance(mContext).getAccountType();
		String account_name = Settings.getInstance(mContext).getAccountName();
		String groupSourceId;
		// Without an account type no group lookup is made, and the contact gets no group
		// membership row.
		if (account_type == null) {
			groupSourceId = null;
		} else {
			groupSourceId = getMyContactsGroupSourceId(account_name);
		}
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, account_type)
				.withValue(RawContacts.ACCOUNT_NAME, account_name)
				.build());

		ops.add(newInsertBuilder(rawContactInsertIndex, StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.DISPLAY_NAME, contact.getName())
				.withValue(StructuredName.GIVEN_NAME, contact.getName())
				.build());

		ops.add(newInsertBuilder(rawContactInsertIndex, Organization.CONTENT_ITEM_TYPE)
				.withValue(Organization.TYPE, Organization.TYPE_WORK)
				.withValue(Organization.TITLE, contact.getOccupation())
				.build());

		// Skipped when the account has no system Contacts group or the group lookup threw.
		if (groupSourceId != null) {
			ops.add(newInsertBuilder(rawContactInsertIndex, GroupMembership.CONTENT_ITEM_TYPE)
					.withValue(GroupMembership.GROUP_SOURCE_ID, groupSourceId)
					.build());
		}

		for (Phone p : contact.getPhones()) {
			// One Phone may expand to several numbers; whether they carry the country code follows
			// this setting, which is read again for each Phone.
			boolean storeWithCC = Settings.getInstance(getContext()).getStoreCountryCode();
			for (String pn : p.getNumbers(storeWithCC)) {
					ops.add(newInsertBuilder(rawContactInsertIndex, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, pn)
						.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, getPhoneType(p.getType()))
						.build());
			}
		}

		ops.add(newInsertBuilder(rawContactInsertIndex, StructuredPostal.CONTENT_ITEM_TYPE)
				.withValue(StructuredPostal.CITY, contact.getPostalStation())
				.withValue(StructuredPostal.STREET, contact.getHeimilisfang())
				.build());

		// Failures are logged and not rethrown, so callers cannot tell from this method whether
		// the contact was stored.
		try {
			getContext().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (RemoteException e) {
			Log.e("NafnaBirtir", Util.nullSafeMessage(e));
		} catch (OperationApplicationException e) {
			Log.e("NafnaBirtir", Util.nullSafeMessage(e));
		}

		Log.v("NafnaBirtir", "Added contact");
	}

	private String getMyContactsGroupSourceId(String account_name) {
		/*
		 * Finds the source id of the account's system "Contacts" group,
		 * or null if there is none.
		 */
		String where = Groups.ACCOUNT_NAME+" == ? AND "+Groups.SYSTEM_ID+"=='Contacts'";
		String groupSourceId;
		try {
			groupSourceId = null;
			// Matches on account name and system id only; when several groups match, the first
			// row's source id is used. Any exception, including one from a null cursor, ends in
			// the outer catch and yields null.
			Cursor cur = mContext.getContentResolver().query(Groups.CONTENT_URI, null, where, new String[] { account_name }, null);
			try {
				if (cur.moveToFirst()) {
					groupSourceId = cur.getString(cur.getColumnIndexOrThrow(Groups.SOURCE_ID));
				}
			} finally {
				cur.close();
			}
		} catch (Exception e) {
			groupSourceId = null;
		}
		return groupSourceId;
	}

	private int getPhoneType(String type) {
		// type must not be null. Matching ignores case: "GSM" maps to mobile, "General" to home,
		// and anything else to the custom type with no label set.
		if (type.equalsIgnoreCase(GSM)) {
			return ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
		} else if (type.equalsIgnoreCase(GENERAL)) {
			return ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
		}
		return ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM;
	}

	private ContentProviderOperation.Builder newInsertBuilder(int rawContactInsertIndex, String mime) {
		// When the batch runs, the back reference fills RAW_CONTACT_ID with the id produced by the
		// operation at rawContactInsertIndex.
		return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
								.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
								.withValue(ContactsContract.Data.MIMETYPE, mime);

	}

}
