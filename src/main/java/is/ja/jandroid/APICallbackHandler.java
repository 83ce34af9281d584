/*
 * Receives lookup outcomes and records them. A result is merged with any stored contact for the
 * same number and saved to the ResultDbAdapter; for new lookups it is also shown as a notification
 * and a toast. An error is saved as an error contact unless the lookup expired. Both paths stop
 * the header progress wheel and log a satisfaction event. AsyncAPI calls these methods, either
 * from its worker threads or directly from the calling thread.
 */
package is.ja.jandroid;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import is.ja.log.Event;
import is.ja.resultparser.Contact;
import is.ja.resultparser.JaLookupException;

import java.util.List;

public class APICallbackHandler implements ResultCallback {
	private ResultDbAdapter db;
	private NotificationManager mNM;
	private final ToastMaster toastMaster;
	private final Context context;
	
	APICallbackHandler(ToastMaster toastMaster, Context c) {
		super();
		this.toastMaster = toastMaster;
		this.context = c;
		context.getSystemService(Context.TELEPHONY_SERVICE);
		
		db = ResultDbAdapter.getInstance(c);
		mNM = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	@Override
	public void handleResult(String phonenumber, Contact.CallDirection callDirection, boolean persisted, boolean expired, final long id, boolean isErrorUpdate, List<Contact> results, boolean knowPhone) {
		Contact r;
		if (results == null || results.size() == 0) {
			r = createUnknownContact(phonenumber);
		} else {
			r = results.get(0);
		}
		Contact c = null;
		boolean stored = false;
		if (phonenumber != null) {
			db = ResultDbAdapter.getInstance(context);
			c = db.openForRead().getContactSetNumber(phonenumber);
			stored = c != null;
		}
		Log.d(LookupNameService.TAG, "handleResult, id: "+id+", persisted: " + stored + ", callDirection: " + callDirection);
		long id2 = id;
		if (stored) {
			id2 = c.getId();
            Log.d(LookupNameService.TAG, ", ID: "+id2);
		}
		r.setId(id2);
		r.setPersisted(stored);
		r.setCallDirection(callDirection);
		r.setLastUpdated(System.currentTimeMillis());
		setResult(phonenumber, r, !isErrorUpdate);
		if (! isErrorUpdate) {
			if (! knowPhone) {
				// Notification id 0 is used each time, so a new notification replaces the last
				// one.
				mNM.notify(0, createNotification(r));
				toastMaster.display(r);
			}
		}
		HeaderProgressWheel.stop();
		Event.log(context, "satisfaction", stored && !isErrorUpdate? "search-results-receive-update": "search-results-receive-new").putFrom(r);
	}
	
	private String getlookupActionDescription(boolean isErrorUpdate, Contact.CallDirection callDirection) {
		return isErrorUpdate? "error": callDirection == Contact.CallDirection.IN? "in" : "out";
	}

	private Notification createNotification(Contact r) {
		Intent i = new Intent(context, CallLogActivity.class);
		// A unique action per notification keeps its PendingIntent from matching earlier ones, so
		// each one points at its own contact id.
		i.setAction(""+System.currentTimeMillis());
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("id", r.getId());
		CharSequence message = getNotificationMessage(r);
		
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
		        i, Intent.FILL_IN_DATA | PendingIntent.FLAG_UPDATE_CURRENT);
		
		Notification notification = new Notification(R.drawable.ja_silver_logo, message, System.currentTimeMillis());
		notification.setLatestEventInfo(context, message, r.getName(), contentIntent);
		notification.flags =  Notification.FLAG_AUTO_CANCEL;
		return notification;
	}

	/**
	 * Outgoing calls read as "<am_calling> name"; any other direction, including null, reads as
	 * "name <is_calling>".
	 */
	private CharSequence getNotificationMessage(Contact r) {
		CharSequence message;
		if (r.getCallDirection() == Contact.CallDirection.OUT) {
			message = context.getString(R.string.am_calling)+" "+r.getName();
		} else {
			message = r.getName()+" "+context.getString(R.string.is_calling);
		}
		return message;
	}

	/**
	 * A null number means a hidden caller: the contact is flagged secret with an empty number.
	 * Otherwise it carries the number with a NOT_FOUND error code.
	 */
	private Contact createUnknownContact(String phonenumber) {
		Contact r = new Contact();
		if (phonenumber != null) {
			r.setErrorCode(ErrorMessages.NOT_FOUND);
			r.setNafn(context.getString(R.string.unknown_number));
			r.addPhoneNumber(phonenumber);
			r.setLastUsedNumber(phonenumber);
		} else {
			r.setSecretNumber(true);
			r.setNafn(context.getString(R.string.secret_number));
			r.addPhoneNumber("");
			r.setLastUsedNumber("");
		}
		return r;
	}

	@Override
	public void handleError(String phoneNumber, Contact.CallDirection callDirection, boolean persisted, boolean expired, final long id, boolean isErrorUpdate, JaLookupException e) {
		Event.log(context, "satisfaction", isErrorUpdate?"search-lookup-after-call-error":"search-lookup-in-call-error", "query", phoneNumber);
		if (toastMaster != null)
			toastMaster.cancelToast();
		ConnectionChangeReceiver.enable(context);
		// An expired lookup stores nothing. Otherwise the error is saved as a contact carrying the
		// exception's code and message, without updating its stored time.
		if (!expired) {
			Contact c = new Contact(id, persisted, phoneNumber, e.getErrorCode(), e.getMessage());
            c.setCallDirection(callDirection);
			storeContact(c, false);
		}
		HeaderProgressWheel.stop();
	}

	private void setResult(String phonenumber, final Contact r, final boolean updateTime) {
		r.setLastUsedNumber(phonenumber);
		storeContact(r, updateTime);
	}

	/**
	 * Saves, then calls notifyDbChange; updateTime is false for error records and for error
	 * updates.
	 */
	private void storeContact(Contact c, boolean updateTime) {
		db.save(c, updateTime);
		db.notifyDbChange();
	}

}
