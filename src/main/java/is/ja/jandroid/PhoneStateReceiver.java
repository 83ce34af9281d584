/*
 * Forwards each broadcast to LookupNameService, copying the outgoing and incoming number extras
 * plus an outgoing flag into an explicit service intent built through IntentFactory.
 */
package is.ja.jandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

public class PhoneStateReceiver extends BroadcastReceiver {
	static final String CALL_STATE = "callstate";
	static final String CALL_DIRECTION = "calldirection";
	public static final String TAG = PhoneStateReceiver.class.getName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent i = IntentFactory.getInstance().createIntent(context, LookupNameService.class);
		i.putExtra(Intent.EXTRA_PHONE_NUMBER, intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
		i.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
		// True only for a new outgoing call broadcast; any other action gives false.
		i.putExtra("outgoing", (intent != null && intent.getAction() != null && 	intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")));
		context.startService(i);
	}
}
