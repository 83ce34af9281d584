/*
 * Phone entry of number, country code and type, each fixed at construction and possibly null; the
 * getters turn null into an empty string. getNumbers yields the plain number and, when a usable
 * country code exists, also the "+"-prefixed form that getCCNumber builds.
 */
package is.ja.resultparser;

public class Phone {

	private final String pn; 
	private final String countryCode;
	private final String type;
		
	Phone (String pn, String countryCode, String type) {
		this.pn = pn;
		this.countryCode = countryCode;
		this.type = type;
	}
	
	public Phone (String pn) {
		this(pn, null, null);
	}
	
	public String getNumber () {
		return pn == null ? "" : pn;
	}
	
	public String getCCNumber() {
		// With pn "5550100" and country code "1" this gives "+15550100"; an empty country code
		// gives "+5550100".
		return (pn != null && !pn.isEmpty() ? "+" + getCountryCode() + pn  : "");
	}
	
	public String getType() {
		return type == null ? "" : type;
	}
	
	public String getCountryCode() {
		return countryCode == null ? "" : countryCode;
	}

	private boolean makesSenseToAddPluss(String pn) {
		// Whitespace-only codes or numbers count as absent, and numbers already starting with "+"
		// are left alone.
		return countryCode != null && countryCode.trim().length() != 0 
			&& pn != null && pn.trim().length() != 0 && !pn.startsWith("+");
	}
	
	/**
	 * Returns one element, or two with the plain number first.
	 */
	public String[] getNumbers(boolean includeCountryCode) {
		return (includeCountryCode && makesSenseToAddPluss(pn)) ? 
				new String[] {getNumber(), getCCNumber()} : 
				new String[] {getNumber()};
	}
	
	@Override
	public boolean equals(Object phone) {
		boolean result = false;
		if (phone != null) {
			Phone other = (Phone)phone;
			if (pn == null && other.pn == null || 
				pn != null && pn.equals(other.pn) &&
				(countryCode == null && other.countryCode == null || countryCode != null && countryCode.equals(other.countryCode)) &&
				(type == null && other.type == null || type != null && type.equals(other.type))){
				result = true;
			}
		}
		return result;
	}
}
