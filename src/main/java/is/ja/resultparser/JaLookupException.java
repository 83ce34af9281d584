/*
 * Carries a numeric lookup error code and an optional message. getMessage returns only that
 * message, so it is null after the one-argument constructor. The persistedContact flag is set by
 * callers after construction.
 */
package is.ja.resultparser;

public class JaLookupException extends Exception {

	private static final long serialVersionUID = 1L;

	private int errorCode = 0;
	private final String errorMessage;
	private boolean persistedContact;

	public JaLookupException(int errorCode) {
		this.errorCode = errorCode;
		this.errorMessage = null;
	}
	
	public JaLookupException(int code, String error) {
		this.errorCode = code;
		this.errorMessage = error;
	}

	public int getErrorCode() {
		return errorCode;
	}
	
	@Override
	public String getMessage() {
		return errorMessage;
	}
	
	public boolean hasMessage() {
		return errorMessage != null;
	}

	/**
	 * Not set by either constructor, so it stays false unless a caller sets it.
	 */
	public void setPersistedContact(boolean b) {
		this.persistedContact  = b;
	}
	
	public boolean isPersistedContact() {
		return persistedContact;
	}

}
