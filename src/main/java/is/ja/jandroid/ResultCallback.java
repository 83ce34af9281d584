package is.ja.jandroid;

import is.ja.resultparser.Contact;
import is.ja.resultparser.JaLookupException;

import java.util.List;

/**
 * Receives a lookup's outcome: handleResult with the found contacts and whether the phone already
 * knows the number, or handleError with the exception.
 */
public interface ResultCallback {
    void handleResult(String phoneNumber, Contact.CallDirection callDirection, boolean persisted,
            boolean expired, long id, boolean isErrorUpdate, List<Contact> results,
            boolean knowPhone);

    void handleError(String phoneNumber, Contact.CallDirection callDirection, boolean persisted,
            boolean expired, long id, boolean isErrorUpdate, JaLookupException e);
}
