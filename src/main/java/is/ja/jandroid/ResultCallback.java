package is.ja.jandroid;

import is.ja.resultparser.Contact;
import is.ja.resultparser.JaLookupException;

import java.util.List;

/**
 * Receives a lookup's outcome: handleResult with the found contacts and whether they are saved, or
 * handleError with the exception.
 */
public interface ResultCallback {
    void handleResult(String phoneNumber, Contact.CallDirection dir, boolean isIncomingCall,
            boolean fromNotification, long callTime, boolean fromLog, List<Contact> contact,
            boolean saved);

    void handleError(String phoneNumber, Contact.CallDirection dir, boolean isIncomingCall,
            boolean fromNotification, long callTime, boolean fromLog, JaLookupException e);
}
