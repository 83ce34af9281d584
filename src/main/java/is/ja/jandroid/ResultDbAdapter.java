/*
 * Stores looked-up contacts and their phone numbers in a two-table SQLite database, where each
 * contact row can have many method rows linked by contact_ref. A process-wide adapter comes from
 * getInstance and must be opened with openForWrite or openForRead before any query or write,
 * because every data method uses the database handle those set. Multi-statement writes run inside
 * one transaction, and every write ends by posting a change notification on DB_URI from a
 * background thread. The nested helper creates the schema, turns on foreign keys for writable
 * connections and migrates older schema versions step by step.
 */
package is.ja.jandroid;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import is.ja.resultparser.Contact;
import is.ja.resultparser.Phone;

public class ResultDbAdapter {

	/**
	 * This Uri is not opened as a database location; the shown code uses it only as the key for
	 * ContentResolver.notifyChange, so observers must register on this exact Uri to hear of
	 * writes.
	 */
	public static final Uri DB_URI = Uri.parse("sqlite://is.ja.jandroid/contacts");

	/**
	 * Both tables use this as their row id; Android cursor adapters expect a column with this
	 * name.
	 */
	static public final String COL_ID = "_id";
	static public final String COL_CO_JA_ID = "ja_id";
	static public final String COL_CO_DATE = "last_mod";
	static public final String COL_CO_LAST_NUMBER = "last_number";
	static public final String COL_CO_UPDATE_DATE = "update_date";
	/**
	 * Holds the ordinal of Contact.CallDirection: setContactValues writes it and updateErrors
	 * turns it back with values()[n], so reordering that enum changes the meaning of stored rows.
	 */
	static public final String COL_CO_CALL_DIRECTION = "last_inout";
	static public final String COL_CO_NAME = "name";
	static public final String COL_CO_STREET_ADDRESS = "street_address";
	static public final String COL_CO_POST = "post";
	static public final String COL_CO_OCCUPATION = "occupation";
	static public final String COL_CO_TYPE = "contact_type";
	static public final String COL_CO_SLUG = "slug";
	static public final String COL_CO_BLOCKED = "blocked";
	static public final String COL_CO_ERROR_CODE = "error_code";
	static public final String COL_CO_ERROR_MESSAGE = "error_message";

	/**
	 * Columns of the method table; contact_ref points at contact._id, and address holds the number
	 * text that lookups compare exactly.
	 */
	static public final String COL_M_CONTACT_REF = "contact_ref";
	static public final String COL_M_TYPE = "type";
	static public final String COL_M_SUB_TYPE = "sub_type";
	static public final String COL_M_COUNTRY_CODE = "country_code";
	static public final String COL_M_ADDRESS = "address";

	/**
	 * insertPhoneNumbers writes this value to method.type for every row it adds.
	 */
	public static final int METHOD_TYPE_PHONE = 0;

	@SuppressWarnings("unused")
	public static final int METHOD_TYPE_EMAIL = 1;
	@SuppressWarnings("unused")
	public static final int METHOD_TYPE_IM = 2;

	private static final String TAG = "NafnaBirtir";

	/**
	 * Used only for upgrades from schema versions below 15; the method table is dropped first
	 * because it references contact.
	 */
	private static final String DATABASE_DROP_MAIN = "DROP TABLE IF EXISTS contact";
	private static final String DATABASE_DROP_EXTRA = "DROP TABLE IF EXISTS method";

	private static final String TABLE_CONTACT = "contact";
	private static final String TABLE_METHOD = "method";
	/**
	 * Columns declared without a type, such as name, post and slug, get no SQLite type affinity
	 * and keep values as given. last_mod is the sort key for the list queries and for the upgrade
	 * that keeps the newest row per ja_id.
	 */
	private static final String DATABASE_CREATE_CONTACT =
			"CREATE TABLE IF NOT EXISTS " + TABLE_CONTACT + " (" +
			COL_ID + " INTEGER PRIMARY KEY," +
			COL_CO_JA_ID + " INTEGER," +
			COL_CO_DATE + " INTEGER," +
			COL_CO_CALL_DIRECTION + " INTEGER," +
			COL_CO_LAST_NUMBER + "," +
			COL_CO_UPDATE_DATE + " INTEGER," +
			COL_CO_NAME + "," +
			COL_CO_STREET_ADDRESS + "," +
			COL_CO_OCCUPATION + "," +
			COL_CO_POST + "," +
			COL_CO_TYPE + "," +
			COL_CO_SLUG + "," +
			COL_CO_BLOCKED + " INTEGER," +
			COL_CO_ERROR_CODE + " INTEGER," +
			COL_CO_ERROR_MESSAGE + " " +
			");";

	/**
	 * When onOpen has turned foreign keys on, deleting a contact row also removes its method rows
	 * through ON DELETE CASCADE.
	 */
	private static final String DATABASE_CREATE_METHOD =
			"CREATE TABLE IF NOT EXISTS " + TABLE_METHOD + " (" +
					COL_ID + " INTEGER PRIMARY KEY," +
					COL_M_CONTACT_REF + " REFERENCES " + TABLE_CONTACT + "(" + COL_ID + ") ON DELETE CASCADE , " +
					COL_M_TYPE + " INTEGER, " +
					COL_M_SUB_TYPE + "," +
					COL_M_ADDRESS + "," +
					COL_M_COUNTRY_CODE +
					");";


	private static final String DATABASE_NAME = "jandroid.db";

	private ResultDbAdapter(Context ctx) {
		mCtx = ctx;
	}

	private final Context mCtx;
	private DatabaseHelper mDbHelper;	
	private SQLiteDatabase mDb;
	/**
	 * The process-wide adapter keeps the Context passed to the first getInstance call and ignores
	 * the Context of later calls.
	 */
	private static ResultDbAdapter instance;

	/**
	 * Replaces the shared adapter; passing null makes the next getInstance build a new one from
	 * the Context it is given.
	 */
	public static void setInstance(ResultDbAdapter instance) {
		ResultDbAdapter.instance = instance;
	}

	private static final Object mutex = new Object();
	/**
	 * Double-checked creation: the outer test skips locking once an instance exists, and the inner
	 * test stops two threads that both saw null from building two adapters.
	 */
	public static ResultDbAdapter getInstance(Context context) {
		if( instance == null) {
			synchronized (mutex) {
				if( instance == null) {
					instance = new ResultDbAdapter(context);
				}
			}
		}
		return instance;
	}

	/**
	 * Open the results database. If it cannot be opened, try to create a new
	 * instance of the database. If it cannot be created, throw an exception to
	 * signal the failure
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialization call)
	 * @throws SQLException
	 *             if the database could be neither opened or created
	 */
	public ResultDbAdapter openForWrite() throws SQLException {
		// Both open methods go through the one shared helper, so repeated opens reuse a single
		// SQLiteOpenHelper instead of opening the file again.
		mDbHelper = DatabaseHelper.getInstance(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}
	

	public ResultDbAdapter openForRead() throws SQLException {
		mDbHelper = DatabaseHelper.getInstance(mCtx);
		// getReadableDatabase normally returns the same writable handle, so the write methods are
		// not blocked after this call.
		mDb = mDbHelper.getReadableDatabase();
		return this;
	}

	public void close() {
	}
	
	
	/**
	 * Renaming also sets the error code to NO_ERROR, which is the code
	 * findCompletedContactFromPhoneNumber requires before it returns a contact.
	 */
	public void updateName(long id, String newName) {
		ContentValues c = new ContentValues();
		c.put(COL_CO_NAME, newName);
		c.put(COL_CO_ERROR_CODE, ErrorMessages.NO_ERROR);
		mDb.update(TABLE_CONTACT, c, COL_ID + " = " + id, null);
		notifyDbChange();		
	}
		
	public void block(long id, boolean doBlock) {
		ContentValues c = new ContentValues();
		// Only the blocked flag changes. An id with no matching row updates nothing, and observers
		// are still notified.
		c.put(COL_CO_BLOCKED, doBlock ? 1 : 0);
		mDb.update(TABLE_CONTACT, c, COL_ID + " = " + id, null);
		notifyDbChange();		
	}

	/**
	 * Chooses insert or update by isPersisted, which findContactFromId sets to true on loaded
	 * contacts; a contact that was never loaded goes to insert, which stores the new row id on it.
	 */
	public long save(Contact contact, boolean updateTime) {
		return contact.isPersisted() ? update(contact, updateTime) : insert(contact);
	}

	/**
	 * The contact insert and its phone rows run in one transaction, so a failure rolls both back;
	 * the notification in finally fires whether or not the work committed.
	 */
	long insert(Contact contact) {
		mDb.beginTransaction();
		long id = 0;
		try {
			ContentValues initialValues = new ContentValues();
			setContactValues(initialValues, contact, true);

			// The new row id links the phone rows below and is stored on the contact once the
			// transaction ends.
			id = mDb.insert(TABLE_CONTACT, null, initialValues);
			insertPhoneNumbers(initialValues, contact, id);

			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
			notifyDbChange();
		}
		// setId runs only after endTransaction, so when an exception escapes the try the contact
		// keeps its old id.
		contact.setId(id);
		return id;
	}	
	
	/**
	 * Update an existing contact and replace its phone numbers.
	 * 
	 * @param contact
	 *            The contact to be stored.
	 * @param updateTime
	 * 			Whether the modification time should be set to now
	 * @return row id of the contact.
	 */
	long update(Contact contact, boolean updateTime) {
		mDb.beginTransaction();
		try {
			ContentValues initialValues = new ContentValues();
			// With updateTime false, last_mod is left out of the values and keeps its stored
			// value, so the contact's place in the date-ordered list does not change.
			setContactValues(initialValues, contact, updateTime);
			
			// Writing _id back with its own value leaves the key unchanged; the row is picked by
			// the bound id in the where argument.
			initialValues.put(COL_ID, contact.getId());			
			mDb.update(TABLE_CONTACT, initialValues, COL_ID + "=?", new String[] {"" + contact.getId()});
			
			// The phone list is replaced, not merged: every method row of the contact is deleted
			// and its current phones are reinserted, in the same transaction as the contact row
			// update.
			mDb.delete(TABLE_METHOD, COL_M_CONTACT_REF + "=" + contact.getId(), null);
			// initialValues is reused here; insertPhoneNumbers clears it before each phone row, so
			// no contact columns leak into method rows.
			insertPhoneNumbers(initialValues, contact, contact.getId());

			mDb.setTransactionSuccessful();			
		} finally {
			mDb.endTransaction();
			notifyDbChange();
		}
		return contact.getId();
	}
	
	/**
	 * Fills every contact column except _id. last_mod is added only when updateTime is true, so an
	 * insert, which always passes true, stamps the current time.
	 */
	private void setContactValues(ContentValues initialValues, Contact contact, boolean updateTime) {
		initialValues.put(COL_CO_JA_ID, contact.getJaId());
		initialValues.put(COL_CO_NAME, contact.getName());
		initialValues.put(COL_CO_STREET_ADDRESS, contact.getHeimilisfang());
		initialValues.put(COL_CO_OCCUPATION, contact.getOccupation());
		initialValues.put(COL_CO_POST, contact.getPost());
		initialValues.put(COL_CO_CALL_DIRECTION, contact.getCallDirection().ordinal());
		initialValues.put(COL_CO_LAST_NUMBER, contact.getLastNumber());
		initialValues.put(COL_CO_ERROR_CODE, contact.getErrorCode());
		initialValues.put(COL_CO_ERROR_MESSAGE, contact.getErrorMessage());
		initialValues.put(COL_CO_BLOCKED, contact.isBlocked());
		initialValues.put(COL_CO_TYPE, contact.getType());
		initialValues.put(COL_CO_SLUG, contact.getSlug());
		long now = System.currentTimeMillis();
		// update_date is copied from the contact, not set to now; only last_mod uses the current
		// time.
		initialValues.put(COL_CO_UPDATE_DATE, contact.getLastUpdated());
		if (updateTime) {
			initialValues.put(COL_CO_DATE, now);
		}		
	}
	
	/**
	 * Adds one method row per phone of the contact, each with type METHOD_TYPE_PHONE. An empty
	 * phone list adds none, and such a contact is then left out of the joined list query.
	 */
	private void insertPhoneNumbers(ContentValues initialValues, Contact contact, long id) {
		for (Phone p : contact.getPhones()) {
			initialValues.clear();
			initialValues.put(COL_M_CONTACT_REF, id);
			initialValues.put(COL_M_TYPE, METHOD_TYPE_PHONE);
			initialValues.put(COL_M_SUB_TYPE, p.getType());
			initialValues.put(COL_M_ADDRESS, p.getNumber());
			initialValues.put(COL_M_COUNTRY_CODE, p.getCountryCode());
			mDb.insert(TABLE_METHOD, null, initialValues);
		}		
	}

	/**
	 * Removes a contact and its method rows in one transaction. Any exception is swallowed, the
	 * transaction ends unmarked and is rolled back, and observers are still notified from finally.
	 */
	public void deleteResult(long id) {
		mDb.beginTransaction();
		try {
			// Method rows are deleted explicitly, so this step does not depend on the foreign key
			// cascade being active.
			mDb.delete(TABLE_METHOD, COL_M_CONTACT_REF + "=" + id, new String[] {});
			mDb.delete(TABLE_CONTACT, COL_ID + "=" + id, null);
			mDb.setTransactionSuccessful();
		}  catch (Exception e) {
			return;
		} finally {
			mDb.endTransaction();
			notifyDbChange(0);
		}
	}

	public void notifyDbChange() {
		notifyDbChange(0);
	}
	
	/**
	 * Each call starts its own thread, which sleeps delay milliseconds and then posts the change,
	 * so the caller never waits. An interrupted sleep is printed and the notification still goes
	 * out.
	 */
	void notifyDbChange(final int delay) {
		new Thread() {
			@Override
			public void run() {
				try {
					sleep(delay);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mCtx.getContentResolver().notifyChange(DB_URI, null);
			}
		}.start();
	}

	/**
	 * Return a Cursor over the list of all results in the database
	 * 
	 * @return Cursor over all results
	 */
	public Cursor fetchAllresults() {
		// The comma join with the where clause acts as an inner join, so contacts without any
		// method row are left out. group_concat joins a contact's numbers with single spaces into
		// one address column; for example, rows "111" and "222" give "111 222". Rows come newest
		// last_mod first, and the caller must close the cursor.
		return mDb.rawQuery("SELECT m." + COL_ID + " AS " + COL_ID + ", " +
				"m." + COL_CO_JA_ID + " AS " + COL_CO_JA_ID + ", " +
				"m." + COL_CO_ERROR_CODE + " AS " + COL_CO_ERROR_CODE + ", " +
				"m." + COL_CO_ERROR_MESSAGE + " AS " + COL_CO_ERROR_MESSAGE + ", " +
				"m." + COL_CO_BLOCKED + " AS " + COL_CO_BLOCKED + ", " +
				"m." + COL_CO_NAME + " AS " + COL_CO_NAME + ", " +
				"m." + COL_CO_DATE + " AS " + COL_CO_DATE + ", " +
				"m." + COL_CO_CALL_DIRECTION + " AS " + COL_CO_CALL_DIRECTION + "," +
				COL_CO_LAST_NUMBER + " AS " + COL_CO_LAST_NUMBER + ", " +
				"m." + COL_CO_UPDATE_DATE + " AS " + COL_CO_UPDATE_DATE + ", " +
				"m." + COL_CO_STREET_ADDRESS + " AS " + COL_CO_STREET_ADDRESS + ", " +
				"m." + COL_CO_POST + " AS " + COL_CO_POST + ", " +
				"m." + COL_CO_OCCUPATION + " AS " + COL_CO_OCCUPATION + ", " +
				"m." + COL_CO_TYPE + " AS " + COL_CO_TYPE + ", " +
				"m." + COL_CO_SLUG + " AS " + COL_CO_SLUG + ", " +
				"group_concat(e." + COL_M_ADDRESS + ", ' ') AS " + COL_M_ADDRESS + " " +
				"FROM " +
				TABLE_CONTACT + " m, " +
				TABLE_METHOD + " e " +
				"WHERE e." + COL_M_CONTACT_REF + " = m." + COL_ID + " " +
				"GROUP BY m." + COL_ID + " " +
				"ORDER BY m." + COL_CO_DATE + " DESC", null);
	}

	/**
	 * Return the number of results in the database
	 * 
	 * @return the number of results in the database
	 */
	public int getAllresultsCount() {
		// Counts grouped rows, that is, contacts with at least one method row, and closes the
		// cursor even if getCount throws.
		Cursor c = fetchAllresults();
		try {
			return c.getCount();
		} finally {
			c.close();
		}		
	}
	
	/**
	 * Matches the stored address as exact text and gives one row per matching method row, so a
	 * number saved with spaces or a country prefix does not match its bare form.
	 */
	private static final String SELECT_FROM_PHONE =
			"SELECT m." + COL_ID + " AS " + COL_ID + " " +
					"FROM "	+ TABLE_CONTACT	+ " m, " + TABLE_METHOD + " e " +
					"WHERE e." + COL_M_CONTACT_REF + " = m." + COL_ID + " " +
					"AND e." + COL_M_ADDRESS + " = ?";

	private static final String SELECT_ALL =
			"SELECT m." + COL_ID + " AS " + COL_ID + ", " +
					"m." + COL_CO_JA_ID + " AS " + COL_CO_JA_ID + ", " +
					"m." + COL_CO_ERROR_CODE + " AS " + COL_CO_ERROR_CODE + ", " +
					"m." + COL_CO_ERROR_MESSAGE + " AS " + COL_CO_ERROR_MESSAGE + ", " +
					"m." + COL_CO_BLOCKED + " AS " + COL_CO_BLOCKED + ", " +
					"m." + COL_CO_NAME + " AS " + COL_CO_NAME + ", " +
					"m." + COL_CO_DATE + " AS " + COL_CO_DATE + ", " +
					"m." + COL_CO_CALL_DIRECTION + " AS " + COL_CO_CALL_DIRECTION + "," +
					COL_CO_LAST_NUMBER + " AS " + COL_CO_LAST_NUMBER + ", " +
					"m." + COL_CO_UPDATE_DATE + " AS " + COL_CO_UPDATE_DATE + ", " +
					"m." + COL_CO_STREET_ADDRESS + " AS " + COL_CO_STREET_ADDRESS + ", " +
					"m." + COL_CO_POST + " AS " + COL_CO_POST + ", " +
					"m." + COL_CO_OCCUPATION + " AS " + COL_CO_OCCUPATION + ", " +
					"m." + COL_CO_TYPE + " AS " + COL_CO_TYPE + ", " +
					"m." + COL_CO_SLUG + " AS " + COL_CO_SLUG + ", " +
					"group_concat(e." + COL_M_ADDRESS + ", ' ') AS " + COL_M_ADDRESS + " " +
					"FROM " +
					TABLE_CONTACT + " m, " +
					TABLE_METHOD + " e " +
					"WHERE e." + COL_M_CONTACT_REF + " = m." + COL_ID + " " +
					"GROUP BY m." + COL_ID + " " +
					"ORDER BY m." + COL_CO_DATE + " DESC";

	private static final String SELECT_BLOCKED = "SELECT m." + COL_M_ADDRESS + " AS " + COL_M_ADDRESS + " " +
					"FROM "	+ TABLE_CONTACT	+ " c, " + TABLE_METHOD + " m  " +
					"WHERE m." + COL_M_CONTACT_REF + " = c." + COL_ID + " " +
					"AND " + COL_CO_BLOCKED + " != 0";

	private static final String IS_BLOCKED = "SELECT m." + COL_M_ADDRESS + " AS " + COL_M_ADDRESS + " " +
					"FROM "	+ TABLE_CONTACT	+ " c, " + TABLE_METHOD + " m  " +
					"WHERE m." + COL_M_CONTACT_REF + " = c." + COL_ID + " " +
					"AND c." + COL_CO_BLOCKED + " != 0 " +
					"AND m." + COL_M_ADDRESS + " = ?";
	
	/**
	 * Selects one row per method row of each contact whose error code is 1003 or 1001, plus every
	 * contact/method pair whose address equals the bound number.
	 */
	private static String SELECT_ERRORS_FOR_UPDATE =
			"SELECT c."
					+ COL_ID + ","
					+ " m." + COL_M_ADDRESS + ","
					+ " c." + COL_CO_CALL_DIRECTION
					+ " from "
					+ TABLE_CONTACT + " c, "
					+ TABLE_METHOD + " m "
					+ " WHERE (c." + COL_CO_ERROR_CODE + " = 1003"
					+ " OR c." + COL_CO_ERROR_CODE + " = 1001"
					+ " OR m." + COL_M_ADDRESS + " = ? ) "
					+ " AND m." + COL_M_CONTACT_REF + " = c." + COL_ID;

	
	/**
	 * Find the id of the first result from a phone number, or -1 if not found.
	 * @param phone The number to search for
	 * @return the id or -1
	 */
	public long findIdFromPhone(String phone) {
		// There is no ORDER BY, so when several contacts share the number the id returned is
		// whichever row SQLite yields first.
		Cursor c = mDb.rawQuery(SELECT_FROM_PHONE, new String[] {phone});
		try {
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();			
				int colIndex = c.getColumnIndex(COL_ID);
				return c.getLong(colIndex);
			} else {
				return -1;
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Returns null unless the number maps to a stored contact whose error code is NO_ERROR.
	 */
	public Contact findCompletedContactFromPhoneNumber(String mobile) {
		Contact ret = null;
		
		long id = findIdFromPhone(mobile); 
		if (id >= 0) {
			Contact r = findContactFromId(id);
			if (r != null && r.getErrorCode() == ErrorMessages.NO_ERROR) {
				ret = r;
			}
		}
		return ret;
	}
	/**
	 * Returns null for a null number or for one with no stored contact; otherwise the loaded
	 * contact carries the queried number as its last used number.
	 */
	public Contact getContactSetNumber(final String phoneNumber) {
		Contact r = null;
		if (phoneNumber != null) {		
			long id = findIdFromPhone(phoneNumber); 
			if (id >= 0) {
				 r =  findContactFromId(id);
				 r.setLastUsedNumber(phoneNumber);
			}
		}
		return r;
	}

	/**
	 * Builds the Contact in two passes, first from the contact row and then from its phone rows; a
	 * null result means no contact row has this id.
	 */
	public Contact findContactFromId(Long id) {
		Cursor c;
		Contact r = new Contact(id);

		c = findPersonFromId(id);
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			int colNumber = c.getColumnIndex(COL_CO_NAME);			
			r.setNafn(c.getString(colNumber));

			// Only these columns are read back; call direction, ja id, blocked flag, last number
			// and error message are not loaded here.
			r.setPostalStation(c.getString(c.getColumnIndex(COL_CO_POST)).trim());
			r.setHeimilisfang(c.getString(c.getColumnIndex(COL_CO_STREET_ADDRESS)));
			r.setOccupation(c.getString(c.getColumnIndex(COL_CO_OCCUPATION)));
			r.setErrorCode(c.getInt(c.getColumnIndex(COL_CO_ERROR_CODE)));
			r.setLastUpdated(c.getLong(c.getColumnIndex(COL_CO_UPDATE_DATE)));
			r.setType(c.getString(c.getColumnIndex(COL_CO_TYPE)));
			r.setSlug(c.getString(c.getColumnIndex(COL_CO_SLUG)));
			// This flag makes save() route the contact to update rather than insert.
			r.setPersisted(true);
	
			/* Now get all the phonenumbers */
			c.close();
			// The first cursor is closed and c is reassigned, so the outer finally closes
			// whichever cursor is current.
			c = findPhonesFromId(id);
			try {
				if (c.moveToFirst()) {
					do {
						r.addPhonenumer(
								c.getString(c.getColumnIndex(COL_M_ADDRESS)),
								c.getString(c.getColumnIndex(COL_M_COUNTRY_CODE)),
								c.getString(c.getColumnIndex(COL_M_SUB_TYPE)));
					} while (c.moveToNext());				
				}			
			} catch (Exception e) {
				// A failure while reading phones is only logged, and the contact is returned with
				// the phones added so far.
				Log.e(TAG, e.getMessage());
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return r;
	}

	/**
	 * distinct set to true and a where clause on the primary key give at most one row, and the
	 * cursor comes back already on that row.
	 */
	private Cursor findPersonFromId(long id) throws SQLException {
		Cursor c = mDb.query(true, TABLE_CONTACT, new String[] {
				COL_ID,
				COL_CO_NAME,
				COL_CO_STREET_ADDRESS,
				COL_CO_POST,
				COL_CO_OCCUPATION,
				COL_CO_ERROR_CODE,
				COL_CO_UPDATE_DATE,
				COL_CO_TYPE,
				COL_CO_SLUG}, 
				COL_ID + "=" + id , null,
				null, null, null, null);
		if (c != null) {
			c.moveToFirst();
		}

		return c;
	}
	/**
	 * Returns every method row of the contact, whatever its type, with the cursor on the first
	 * row.
	 */
	private Cursor findPhonesFromId(Long id) {
		Cursor c = mDb.query(true, TABLE_METHOD, new String[] {
				COL_M_SUB_TYPE, 
				COL_M_ADDRESS, 
				COL_M_COUNTRY_CODE},
				COL_M_CONTACT_REF + "=" + id,
				null,
				null, null, null, null);		
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	/**
	 * Returns true when any contact row has error code 1003 or 1001; "select 1" reads no columns
	 * because only the row count is used.
	 */
	public boolean hasNoConnectionErrors() {
		Cursor cursor = mDb.rawQuery(
				"select 1 from "
					+ TABLE_CONTACT + " "
					+ " where "
					+ COL_CO_ERROR_CODE + " = 1003"
					+ " or " + COL_CO_ERROR_CODE + " = 1001",
					new String[0]);
		try {
			if (cursor.getCount() > 0) {
				return true;
			} else {
				return false;
			}	
		} finally {
			cursor.close();
		}
	}
		
	/**
	 * Passes "---" as the number, so only the error-code conditions select rows unless some stored
	 * address is exactly that text.
	 */
	public int updateNoConnectionErrors(AsyncAPI api) {
		return updateErrors(api, "---");
	}

	/**
	 * Go through all calls with missing results, plus any relevant to the indicated number and refresh them from the server.
	 * @param clickedEntryPhone un-treated phone number that should also be refreshed. 
	 * @return the number of entries sent for refreshing
	 */
	public int updateErrors(AsyncAPI api, String clickedEntryPhone) {
		// Spaces are removed before binding, so "555 1234" becomes "5551234". clickedEntryPhone
		// must not be null, because replace is called on it before the try.
		Cursor cursor = mDb.rawQuery(SELECT_ERRORS_FOR_UPDATE, new String[] {clickedEntryPhone.replace(" ", "")} );
		int count = 0;
		try {
			cursor.moveToFirst();
			// Each joined row triggers one request, so a contact with an error code and two
			// numbers is sent twice, once per number. Any throwable stops the loop, and the count
			// of requests sent so far is returned.
			while( !cursor.isAfterLast() ) {
				long id = cursor.getLong(cursor.getColumnIndex(COL_ID));
				String phone = cursor.getString(cursor.getColumnIndex(COL_M_ADDRESS));
				// Maps the stored ordinal back to the enum; an ordinal outside values() throws and
				// ends the loop.
				Contact.CallDirection callDirection = Contact.CallDirection.values()[cursor.getInt(cursor.getColumnIndex(COL_CO_CALL_DIRECTION))]; 
				api.getResultForError(phone, callDirection, id);
				count += 1;
				cursor.moveToNext();
			}
		} catch (Throwable ex) {
			Log.w(TAG, ex);
		} finally {	
			cursor.close();
		}
		return count;
	}

	public void deleteAll() {
		try {
			mDb.beginTransaction();

			// Method rows are deleted first, so emptying both tables does not rely on the cascade.
			mDb.delete(TABLE_METHOD, null, null);
			mDb.delete(TABLE_CONTACT, null, null);
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
			notifyDbChange();
		}
	}

	/**
	 * This class helps open, create, and upgrade the database file.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * There is a single helper per process, so every adapter shares one open database.
		 */
		private static DatabaseHelper instance;		
		private static final Object mutex = new Object();
		
		static DatabaseHelper getInstance(Context context) {
			if( instance == null) {
				synchronized (mutex) {
					if( instance == null) {
						instance = new DatabaseHelper(context);
					}
				}
			}
			return instance;
		}
		
		private DatabaseHelper(Context context) {
			// DATABASE_VERSION drives SQLiteOpenHelper: a file at a lower version goes through
			// onUpgrade on first open, and a missing file goes through onCreate.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
			if (!db.isReadOnly()) {
				db.execSQL("PRAGMA foreign_keys=ON;");
			}
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// contact is created before method because method references it.
			db.execSQL(DATABASE_CREATE_CONTACT);
			db.execSQL(DATABASE_CREATE_METHOD);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			// Databases older than version 15 are not migrated: both tables are dropped and
			// recreated empty.
			if (oldVersion < 15) {
				db.execSQL(DATABASE_DROP_EXTRA);
				db.execSQL(DATABASE_DROP_MAIN);
				onCreate(db);
				return;
			}
			// No case ends with break, so the switch starts at the stored version and runs that
			// step and every later one. From version 20, for example, it adds last_number,
			// blocked, error_message, contact_type and slug in that order. A new schema step goes
			// in as a new case at the end, together with a higher DATABASE_VERSION.
			switch (oldVersion) {
			case 15:
				/* Include occupation */
				db.execSQL("ALTER TABLE " + TABLE_CONTACT + " ADD COLUMN " + COL_CO_OCCUPATION);				
			case 16:
				/* Timestamps */
				db.execSQL("ALTER TABLE " + TABLE_CONTACT + " ADD COLUMN " + COL_CO_UPDATE_DATE);
				// Existing rows start with update_date equal to their last_mod.
				db.execSQL("UPDATE " + TABLE_CONTACT + " SET " + COL_CO_UPDATE_DATE + " = " + COL_CO_DATE);
			case 17:
			case 18:
			case 19:
				/* Include call direction in / out */
				db.execSQL("ALTER TABLE " + TABLE_CONTACT + " ADD COLUMN " + COL_CO_CALL_DIRECTION);
				// Existing rows get ordinal 0 as their call direction.
				db.execSQL("UPDATE " + TABLE_CONTACT + " SET " + COL_CO_CALL_DIRECTION +" = 0");
				/* Keep only the newest entry per ja_id (entries without a ja_id are kept) */
				deleteOlderEntriesPerNameId(db);
			case 20:
				/* Include last phone number */
				db.execSQL("ALTER TABLE " + TABLE_CONTACT + " ADD COLUMN " + COL_CO_LAST_NUMBER);
				// Fills last_number from one method row of each contact. LIMIT 1 without ORDER BY
				// does not fix which row, and contacts without method rows get NULL.
				db.execSQL("UPDATE " + TABLE_CONTACT + " SET " + COL_CO_LAST_NUMBER + " = " +
					"(SELECT " + COL_M_ADDRESS + " FROM " + TABLE_METHOD + " " +
					"WHERE " + TABLE_METHOD + "." + COL_M_CONTACT_REF + " = " + TABLE_CONTACT + "." + COL_ID + " " +
					"LIMIT 1)");
			case 21:
				/* Add blocked numbers */
				db.execSQL("ALTER TABLE " + TABLE_CONTACT + " ADD COLUMN " + COL_CO_BLOCKED);
				db.execSQL("UPDATE " + TABLE_CONTACT + " SET " + COL_CO_BLOCKED + " = 0");
			case 22:
				// From here on, each ADD COLUMN tolerates the column already existing: the
				// SQLException is logged and the upgrade carries on with the later steps.
				try {
					db.execSQL("ALTER TABLE " + TABLE_CONTACT + " ADD COLUMN " + COL_CO_ERROR_MESSAGE);
				} catch (SQLException e){
					Log.i("ADD COLUMN Error message", "Error message already exists");
				}
			case 23:
			case 24:
			case 25:
				try {
					db.execSQL("ALTER TABLE " + TABLE_CONTACT + " ADD COLUMN " + COL_CO_TYPE);					
				} catch (SQLException e){
					Log.i("ADD COLUMN Contact type", "Contact type already exists");
				}
			case 26:
				try {
					db.execSQL("ALTER TABLE " + TABLE_CONTACT + " ADD COLUMN " + COL_CO_SLUG);
				} catch (SQLException e){
					Log.i("ADD COLUMN Slug", "Slug already exists");
				}
			}
		}
		/**
		 * For each non-zero ja_id, keeps only rows that have no other row with the same ja_id and
		 * a later last_mod, and keeps every row whose ja_id is NULL or 0. Example: with ja_id 7 at
		 * last_mod 100 and 200, the row at 100 finds a later partner and is deleted, while the row
		 * at 200 stays. Two rows with equal last_mod both stay, because the comparison is strict.
		 */
		private void deleteOlderEntriesPerNameId(SQLiteDatabase db) {
			db.execSQL("DELETE FROM " + TABLE_CONTACT + " "
				+ "WHERE " + COL_ID + " NOT IN "
					+ "(SELECT t1." + COL_ID + " FROM "
					+ TABLE_CONTACT + " AS t1 LEFT OUTER JOIN "
					+ TABLE_CONTACT + " AS t2 ON "
						+ "t1." + COL_CO_JA_ID + " = t2." + COL_CO_JA_ID
						+ " AND t1." + COL_CO_DATE + " < t2." + COL_CO_DATE + " "
					+ "WHERE t2." + COL_CO_JA_ID + " IS NULL OR "
						+ "(t1." + COL_CO_JA_ID + " IS NULL OR t1." + COL_CO_JA_ID + " = 0)"
					+ ")");
		}
		
		/**
		 * This is the current schema version; the last case in onUpgrade, 26, is the step that
		 * brings a file up to it.
		 */
		private static final int DATABASE_VERSION = 27;
	}


}
