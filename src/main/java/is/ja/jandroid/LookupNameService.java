/*
 * Sticky service that turns each start intent into an SMEvent and feeds it to one EventQueue,
 * created on the first event that is not an end of call. Creating the queue disables the
 * connection-change receiver. An end-of-call event stops the service, re-enables that receiver
 * with 60000 and is still delivered if a queue exists.
 */
package is.ja.jandroid;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import is.ja.jandroid.stateMachine.EventQueue;
import is.ja.jandroid.stateMachine.SMEvent;

public class LookupNameService extends Service {
	public final static String TAG = LookupNameService.class.getName();
	
	public static String APP_VERSION;
	public static int APP_CODE;

	
	private EventQueue q;
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		onHandleIntent(intent);
		return START_STICKY;
	}

	protected void onHandleIntent(Intent intent) {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		Log.d("sm", "CALL STATE: " + tm.getCallState());
		
		// The system restarts a sticky service with a null intent, and then there is nothing to
		// handle.
		if (intent == null) {
			Log.d("sm", "Intent null!");
			return;
		}

		// A call state sent with the intent (as for an SMS) comes before the phone's own.
		SMEvent event = new SMEvent(intent, intent.getIntExtra(PhoneStateReceiver.CALL_STATE, tm.getCallState()));
		if (event.endOfCall()) {
			Log.d("sm", "STOP");
			stopSelf();
			ConnectionChangeReceiver.enable(getApplicationContext(), 60000);
			if (q != null) {
				q.put(event);
			}
		} else {
			if (q == null){
				Log.d("sm", "NEW QUEUE");
				ConnectionChangeReceiver.disable(getApplicationContext());
				q = new EventQueue(getResources());
			}
			q.put(event);
		}
	}
	
	public void noConnection(String phonenumber) {
    }

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
