/*
 * Models one lookup result: name, address, postal data, occupation, a phone list, error state and
 * a database id, where a dbId of -1 means none. asMissed, asIncoming, asOutgoing and withId all go
 * through getClone. They therefore change this instance itself unless enableGetClone was called
 * first, in which case they change a partial copy. isFresh compares lastUpdated with a seven-day
 * window. materiallyIdenticalTo compares content, while equals compares only dbId.
 */
package is.ja.resultparser;

import android.database.Cursor;

import is.ja.log.EventIds;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Holds one lookup result. Equality and the hash follow dbId alone.
 */
public class Contact implements EventIds, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Evaluates to 86,400,000 ms, computed in int arithmetic, where it fits.
	 */
	private static final long MS_IN_DAY = (24 * 60 * 60 * 1000);

	/**
	 * Seven days, or 604,800,000 ms, used as the freshness window in isFresh.
	 */
	private static final long MS_EXPIRE = MS_IN_DAY * 7;

	public static enum ContactType {
		PERSON, COMPANY, UNKNOWN;
		private static final String TYPE_PERSON = "person";
		private static final String TYPE_COMPANY = "company";
		/**
		 * The match ignores case, so "Person" gives PERSON; null or any other string gives
		 * UNKNOWN.
		 */
		public static ContactType getType(String type) {
			if (type!=null) {
				if (type.equalsIgnoreCase(TYPE_PERSON)) {
					return PERSON;
				} else if (type.equalsIgnoreCase(TYPE_COMPANY)) {
					return COMPANY;
				}
			}
			return UNKNOWN;
		}
		
		/**
		 * Reads the contact_type column of the cursor's current row.
		 */
		public static ContactType getType (Cursor c) {
			return getType(c.getString(c.getColumnIndex("contact_type")));
		}
	} 
	
	public static enum CallDirection {UNKNOWN, IN, OUT, IN_MISSED, UNCHANGED};
	
	/**
	 * False by default, so getClone returns this same instance until enableGetClone is called.
	 */
	private boolean getCloneEnabled = false;
	
	private long lastUpdated;
	private long jaid;
	/**
	 * -1 marks a contact without a database id; hasId, equals and hashCode all depend on it.
	 */
	private long dbId = -1;
	private String type = "";
	private String slug = "";
	private String nafn = "";
	private String heimilisfang = "";
	private String postalCode = "";
	private String postalStation = "";
	private String occupation = "";
	private List<Phone> phones = new ArrayList<Phone>();
	private String lastUsedNumber = "";

	private CallDirection callDirection = CallDirection.UNKNOWN; 
	private int errorCode = 0;
	private String errorMessage;
	private boolean isBlocked;
	private boolean persisted = false;
	private boolean secretNumber = false;
	
	public Contact() {}
	
	public Contact (long id){
		dbId = id;
	}
	
	/**
	 * A null number adds no phone entry and leaves lastUsedNumber null.
	 */
	public Contact (long id, boolean persisted, String number, int errorCode, String errorMesage) {
		this.dbId = id;
		this.persisted = persisted;
		this.errorCode = errorCode;
		this.errorMessage = errorMesage;
		lastUsedNumber = number;
		if (number != null) {
			phones.add(new Phone(number));
		}
	}
	
	/**
	 * Same as the constructor above, but dbId stays -1, so hasId is false.
	 */
	public Contact (boolean persisted, String number, int errorCode, String errorMesage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMesage;
		lastUsedNumber = number;
		this.persisted = persisted;
		if (number != null) {
			phones.add(new Phone(number));
		}
	}
	
	@Override
	public String getClusterId() {return "";};
	@Override
	public int getNameId() {return (int)jaid;};
	/**
	 * Any nonzero code counts as an error, including negative ones.
	 */
	public boolean isError() { return errorCode != 0; }
	public boolean hasId() { return dbId != -1; }

	
	/**
	 * Returns a clone of this contact (or this contact itself if cloning is
	 * not enabled) with the call direction set to IN_MISSED
	 * 
	 * @return The clone
	 */
	public Contact asMissed() {
		// With cloning disabled, c is this object, so this contact's own direction changes.
		Contact c = getClone();
		c.setCallDirection(CallDirection.IN_MISSED);
		return c;
	}
	
	public Contact asIncoming() {
		Contact c = getClone();
		c.setCallDirection(CallDirection.IN);
		return c;
	}
	
	/**
	 * Only c's dbId is taken; every other field comes from this contact or its clone.
	 */
	public Contact withId (Contact c) {
		Contact newC = getClone();
		newC.setId(c.getId());
		return newC;
	}
			
	public Contact asOutgoing() {
		Contact c = getClone();
		c.setCallDirection(CallDirection.OUT);
		return c;
	}
	
	public void enableGetClone() {
		getCloneEnabled = true;
	}
	
	public String getLastNumber() {
		return lastUsedNumber;
	}
	public long getId() {
		return dbId;
	}

	public void setId(long id) {
		dbId = id;
	}
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSlug() {
		return slug;
	}

	public void setSlug(String slug) {
		this.slug = slug;
	}

	public String getName() {
		return nafn;
	}

	public void setNafn(String nafn) {
		this.nafn = nafn;
	}

	public String getHeimilisfang() {
		return heimilisfang;
	}

	public void setHeimilisfang(String heimilisfang) {
		this.heimilisfang = heimilisfang;
	}

	public void setPostalStation(String postalStation) {
		this.postalStation = postalStation;
	}

	public String getPostalStation() {
		return postalStation;
	}

	public void setPostalCode(String postalCode) {
		// Trims the value, so a null argument throws NullPointerException.
		this.postalCode = postalCode.trim();
	}

	public String getPostalCode() {
		return postalCode;
	}
	
	public String getPost() {
		// A code "200" and a station "X" give "200 X"; if both are empty, the result is a single
		// space.
		return getPostalCode() + " " + getPostalStation();
	}

	public void setLastUsedNumber(String lastUsedNumber) {
		this.lastUsedNumber = lastUsedNumber;
	}

	public String getLastUsedNumber() {
		return lastUsedNumber;
	}

	public void setSecretNumber(boolean secret_number) {
		this.secretNumber = secret_number;
	}
	
	public boolean isSecretNumber() {
		return secretNumber;
	}

	@Override
	public String toString() {
		return getId() + ", " + getName() + ", " + getHeimilisfang() + ", " + getPost() + ", " + getCallDirection();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Follows dbId alone, as equals does.
		return prime + (int) (dbId ^ (dbId >>> 32));
	}
	
	@Override
	public boolean equals(Object obj) {
		// A null argument fails on the field access and a non-Contact fails on the cast; both are
		// caught and give false. Two contacts still without an id (both -1) compare equal.
		try {
			Contact other = (Contact)obj;
			if (other.dbId == this.dbId) {
				return true;
			}
			return false;
			
		} catch (Exception e) {
			return false;
		}
	}

	public void addPhonenumer(String pn, String countryCode, String type) {
		phones.add(new Phone(pn, countryCode, type));
	}
	
	public void addPhoneNumber(String pn) {
		addPhonenumer(pn, null, null);
	}

	public Iterable<Phone> getPhones () {
		// Returns the live list, not a copy.
		return phones;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
	public void setErrorMessage(String m) {
		this.errorMessage = m;
	}
	
	public int isBlocked() {
		// Reports the flag as 1 or 0 rather than a boolean.
		return isBlocked?1:0;
	}
	
	public void setBlocked(int isBlocked) {
		// Any nonzero value marks the contact as blocked.
		this.isBlocked = isBlocked != 0;
	}
	
	public boolean isPersisted() {
		return persisted;
	}

	public void setPersisted(boolean persisted) {
		this.persisted = persisted;
	}

	public void setJaId (long jaid) {
		this.jaid = jaid;
	}
	
	public long getJaId() {
		return jaid;
	}

	public void setOccupation(String occupation) {
		this.occupation = occupation;
	}
	
	public String getOccupation() {
		return occupation;
	}

	public long getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(long lastUpdatedMs) {
		this.lastUpdated = lastUpdatedMs;
	}
	
	/*
	 * Checks if the stored values were updated within the expiry period
	 */
	public boolean isFresh() {
		long now = System.currentTimeMillis();
		// A lastUpdated of 0 is fresh only while the clock is below 604,800,000, so a contact
		// never stamped counts as expired.
		return now < lastUpdated + MS_EXPIRE;
	}
	
	public boolean isExpired() {
		return !isFresh();
	}
	
	
	/**
	 * Ignores ids, type, slug, call direction, lastUsedNumber, errorMessage, blocked state and
	 * lastUpdated. Phones are compared in list order using Phone.equals.
	 */
	public boolean materiallyIdenticalTo(Contact other) {
		return
		Objects.equals(nafn, other.nafn) &&
		Objects.equals(heimilisfang, other.heimilisfang) &&
		Objects.equals(postalCode, other.postalCode) &&
		Objects.equals(postalStation, other.postalStation) &&
		Objects.equals(occupation, other.occupation) &&
		Objects.equals(phones, other.phones) &&
		errorCode == other.errorCode &&
		secretNumber == other.secretNumber;
	}

	public void setCallDirection(CallDirection callDirection) {
		this.callDirection = callDirection;
	}

	public CallDirection getCallDirection() {
		return this.callDirection;
	}

	/*
	 * Returns a partial copy when cloning is enabled, otherwise this instance
	 */
	public Contact getClone() {
		// Copies only dbId, name, direction, phones, error fields and persisted; the rest reset to
		// defaults. The phones list is shared, so adding a number to the copy also adds it to the
		// original.
		if (getCloneEnabled) {
			Contact c = new Contact();
			c.dbId = dbId;
			c.nafn = nafn;
			c.callDirection = callDirection;
			c.phones = phones;
			c.errorCode = errorCode;
			c.errorMessage = errorMessage;
			c.persisted = persisted;
			return c;
		}
		return this;
	}
	
}
