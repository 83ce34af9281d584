/*
 * Turns an incoming SMS into a caller lookup. When the client is active, it reads the sender
 * address from the message PDUs, drops a leading +354, and starts LookupNameService with that
 * number, or with the secret-number flag when no address was read. The request is always marked as
 * a ringing, incoming call.
 */
package is.ja.jandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import is.ja.resultparser.Contact;

public class SMSStateReceiver extends BroadcastReceiver {

	static final String PHONENUMBER = TelephonyManager.EXTRA_INCOMING_NUMBER;
	static final String SECRET_NUMBER = "secret_number";

	@Override
	public void onReceive(Context context, Intent intent) {
		if(Settings.getInstance(context).getClientActive()) {
			String phoneNumber = strip354(readSms(context, intent));

			Intent lookupCommand = new Intent(context, LookupNameService.class);
			if (phoneNumber != null) {
				lookupCommand.putExtra(PHONENUMBER, phoneNumber);
			} else {
				lookupCommand.putExtra(SECRET_NUMBER, true);
			}
			lookupCommand.putExtra("callstate", TelephonyManager.CALL_STATE_RINGING);
			lookupCommand.putExtra("calldirection", Contact.CallDirection.IN.name());
			context.startService(lookupCommand);
		}
	}

	/**
	 * Reads only SMS_RECEIVED broadcasts. Each PDU overwrites the result, so the sender of the
	 * last readable part wins; null comes back for other actions, missing extras, or a first part
	 * that fails to parse.
	 */
	private String readSms(Context context, Intent intent) {
		String phoneNumber = null;
		if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				try {
					Object[] message = (Object[]) bundle.get("pdus");
					SmsMessage[] smsMessage = new SmsMessage[message.length];
					for (int n = 0; n < smsMessage.length; n++) {
						smsMessage[n] = SmsMessage.createFromPdu((byte[]) message[n]);
						phoneNumber = smsMessage[n].getOriginatingAddress();
					}
				} catch (Exception e) {
					// Unreadable message: keep whatever address was read so far
				}
			}
		}
		return phoneNumber;
	}

	/**
	 * "+3545551234" becomes "5551234"; null and numbers without that prefix are returned
	 * unchanged.
	 */
	private String strip354(String phoneNumber) {
		if (phoneNumber != null && phoneNumber.startsWith("+354")) {
			return phoneNumber.substring(4);
		} else {
			return phoneNumber;
		}
	}

}
