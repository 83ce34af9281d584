/*
 * Saves parsed Contact records into the device address book through the legacy
 * android.provider.Contacts tables, and answers lookups by phone number against those tables. add
 * first finds an existing person by any of the contact's phone numbers and updates the name, or
 * else inserts a new person. It then adds any missing phone rows and updates or inserts one postal
 * address row and one organization row. Each lookup helper returns the id from the first row of
 * its query and closes its cursor in a finally block. An empty result is signalled with the
 * private NotFoundException rather than a sentinel id.
 */
package is.ja.jandroid;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;

import is.ja.resultparser.Contact;
import is.ja.resultparser.Phone;

public class ContactAccessorOldApi extends ContactAccessor {
	public ContactAccessorOldApi(Context context){
		super(context);
	}
	
	void add(Contact contact) {
		ContentValues args = new ContentValues();
		args.put(Contacts.PeopleColumns.NAME, contact.getName());
		long personID;
		Uri ppl;
		try {
			// Matches on the first Phone whose plain or country-code number is already in the
			// phone table; when none matches, the catch branch inserts a new person using the same
			// name args.
			personID = getPersonIdForPhones(contact.getPhones());
			ppl = ContentUris.withAppendedId( Contacts.People.CONTENT_URI, personID);
			getContentResolver().update(ppl, args, null, null);
		} catch (NotFoundException e) {
			Uri uri = getContentResolver().insert(Contacts.People.CONTENT_URI, args);
			personID = ContentUris.parseId(uri);
			
			// Add the new contact to "My Contacts" group
	        Contacts.People.addToMyContactsGroup(getContentResolver(), personID);		
		}
		for (Phone p: contact.getPhones()){
			// One Phone can yield several number strings depending on the store country code
			// setting. Each string is checked and inserted on its own, so saving the same contact
			// again adds no duplicate phone rows.
			for (String pn: p.getNumbers(Settings.getInstance(getContext()).getStoreCountryCode())){
				try {
					getPhoneIdForPersonIdAndPhone(personID, pn);
				} catch (NotFoundException e) {
					// args still holds the person's name from above, so it is cleared before being
					// reused for a phone row.
					args.clear();
					args.put(Contacts.Phones.PERSON_ID, personID);
					args.put(Contacts.PhonesColumns.NUMBER, pn);
					args.put(Contacts.PhonesColumns.TYPE, getPhoneType(p.getType()));
					getContentResolver().insert(Contacts.Phones.CONTENT_URI, args);					
				}
			}
		}
	
		// Set address?
		args.clear();
		args.put(Contacts.ContactMethods.PERSON_ID, personID);
		args.put(Contacts.ContactMethods.KIND, Contacts.KIND_POSTAL);
		// The address is stored as a single string, e.g. "Street 1, 101 City"; a null part is
		// written as the text null by string concatenation.
		args.put(Contacts.ContactMethods.DATA, "" + contact.getHeimilisfang() + ", " + contact.getPost());
		args.put(Contacts.ContactMethods.TYPE, Contacts.ContactMethods.TYPE_OTHER);
		// Reuses the person's first postal contact-method row rather than adding another one on
		// each save.
		try{
			long contactMethodId = getContactMethodIdForPersonId(personID);
			ppl = ContentUris.withAppendedId( Contacts.ContactMethods.CONTENT_URI, contactMethodId);
			getContentResolver().update(ppl, args, null, null);
		} catch (NotFoundException e) {
			getContentResolver().insert(Contacts.ContactMethods.CONTENT_URI, args);							
		}
			
		// Set occupation
		args.clear();
		args.put(Contacts.Organizations.PERSON_ID, personID);
		args.put(Contacts.OrganizationColumns.TYPE, Contacts.OrganizationColumns.TYPE_WORK);
		args.put(Contacts.OrganizationColumns.TITLE, contact.getOccupation());
		try{
			long organizationId = getOrganizationIdForPersonId(personID);
			ppl = ContentUris.withAppendedId( Contacts.Organizations.CONTENT_URI, organizationId);
			getContentResolver().update(ppl, args, null, null);
		} catch (NotFoundException e) {
			getContentResolver().insert(Contacts.Organizations.CONTENT_URI, args);							
		}
		
	}

	/**
	 * Compares the parser's type text case-insensitively, so "gsm" or "GSM" gives mobile,
	 * "general" gives home and anything else gives other.
	 */
	private int getPhoneType(String type) {
		if (type.equalsIgnoreCase("gsm"))
			return Contacts.PhonesColumns.TYPE_MOBILE;
		if (type.equalsIgnoreCase("general"))
			return Contacts.PhonesColumns.TYPE_HOME;
		return Contacts.PhonesColumns.TYPE_OTHER;
	}
	
	/**
	 * Only postal rows match, so the person's other contact methods are left alone; when there are
	 * several postal rows, the first one returned is the one updated.
	 */
	private long getContactMethodIdForPersonId(long personID) throws NotFoundException{
		Cursor pCur = getContentResolver().query(
				Contacts.ContactMethods.CONTENT_URI,
				new String[] { Contacts.ContactMethods._ID},
				Contacts.ContactMethods.PERSON_ID + " = ? AND " + Contacts.ContactMethods.KIND + " = ?",
				new String[] { ""+personID, ""+Contacts.KIND_POSTAL}, null);
		try{
			if (pCur.moveToFirst()) {
				return pCur.getLong(0);
			}
		} finally {
			pCur.close();
		}
		throw new NotFoundException();
	}
	
	private long getOrganizationIdForPersonId(long personID) throws NotFoundException{
		// Takes the person's first organization row whatever its type; add then overwrites it with
		// type work and the occupation title.
		Cursor pCur = getContentResolver().query(
				Contacts.Organizations.CONTENT_URI,
				new String[] { Contacts.Organizations._ID},
				Contacts.ContactMethods.PERSON_ID + " = ?",
				new String[] { ""+personID}, null);
		try{
			if (pCur.moveToFirst()) {
				return pCur.getLong(0);
			}
		} finally {
			pCur.close();
		}
		throw new NotFoundException();
	}
	
	private long getPhoneIdForPersonIdAndPhone(long personID, String pn) throws NotFoundException{
		Cursor pCur = getContentResolver().query(
				Contacts.Phones.CONTENT_URI,
				new String[] { Contacts.Phones._ID},
				Contacts.Phones.PERSON_ID + " = ? AND " + Contacts.PhonesColumns.NUMBER + " = ?",
				new String[] { ""+personID, pn }, null);
		try{
			if (pCur.moveToFirst()) {
				return pCur.getLong(0);
			}
		} finally {
			pCur.close();
		}
		throw new NotFoundException();
		
	}
	
	/**
	 * Tries each Phone in iteration order and returns the person of the first matching row; an
	 * empty iterable goes straight to NotFoundException.
	 */
	long getPersonIdForPhones(Iterable<Phone> phones) throws NotFoundException{
		for (Phone p: phones){
			Cursor pCur = getContentResolver().query(
					Contacts.Phones.CONTENT_URI,
					new String[] { Contacts.Phones.PERSON_ID},
					Contacts.PhonesColumns.NUMBER + " = ? OR " +
							Contacts.PhonesColumns.NUMBER + " = ? ",
					new String[] { p.getNumber(), p.getCCNumber() }, null);
			try{
				if (pCur.moveToFirst()) {
					return pCur.getLong(0);
				}
			} finally {
				pCur.close();
			}
		}
		throw new NotFoundException();
	}
	
	/**
	 * Returns the display name from the first phone row whose number text equals the argument
	 * exactly, or null when no row matches.
	 */
	String getNameForPhone(String number){
		String s = null;
		Cursor pCur = getContentResolver().query(
				Contacts.Phones.CONTENT_URI,
				new String[] { Contacts.Phones.DISPLAY_NAME},
				Contacts.PhonesColumns.NUMBER + " = ?",
				new String[] { number }, null);
		try{
			if (pCur.moveToFirst()) {
				s = pCur.getString(0);
			}
		} finally {
			pCur.close();
		}
		return s;
	}
	
	public boolean haveContactForPhone(String number){
		// A null projection asks for all columns, but only the row count is read.
		Cursor pCur = getContentResolver().query(
				Contacts.Phones.CONTENT_URI,
				null,
				Contacts.PhonesColumns.NUMBER + " = ?",
				new String[] { number }, null);
		try{
			return pCur.getCount() > 0;
		} finally {
			pCur.close();
		}
	}
	
	/**
	 * Checked exception used only to signal a missing row from the lookup helpers to add; it
	 * carries no message.
	 */
	private class NotFoundException extends Exception {
		private static final long serialVersionUID = 1L;
	}
}
