/*
 * Posts a notification for a call that names the contact and, when tapped, opens CallLogActivity
 * with the contact's id. Every notification uses id 0, so a new one replaces the previous one.
 */
package is.ja.jandroid;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import is.ja.resultparser.Contact;

public class NotificationMaster {

	private final Context context;
	private final NotificationManager nm;


	NotificationMaster(Context context) {
		this.context = context;
		this.nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}


	public void notifyUser(Contact contact) {
		Intent intent = new Intent(context, CallLogActivity.class);
		// A unique action keeps each intent distinct, so a PendingIntent with request code 0 does
		// not match an earlier one; FLAG_UPDATE_CURRENT also refreshes the extras of any match.
		intent.setAction("" + System.currentTimeMillis());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		long id = contact.getId();
		intent.putExtra("id", id);

		CharSequence message = getNotificationMessage(contact);

		PendingIntent pi = PendingIntent.getActivity(context, 0, intent, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | PendingIntent.FLAG_UPDATE_CURRENT);
		Notification n = new Notification(R.drawable.ja_silver_logo, message, System.currentTimeMillis());
		n.setLatestEventInfo(context, message, contact.getName(), pi);
		n.flags = Notification.FLAG_AUTO_CANCEL;

		nm.notify(0, n);
	}

	/**
	 * Outgoing calls read as the am_calling string followed by the name; any other direction puts
	 * the name before is_calling.
	 */
	private CharSequence getNotificationMessage(Contact contact) {
 	    CharSequence message;
		if (contact.getCallDirection() == Contact.CallDirection.OUT) {
			message = context.getString(R.string.am_calling) + " " + contact.getName();
		}
		else {
			message = contact.getName() + " " + context.getString(R.string.is_calling);
		}
		return message;
	}
}
