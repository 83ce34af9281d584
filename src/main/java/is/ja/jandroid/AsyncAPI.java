/*
 * Runs lookups off the calling thread: it owns an API, an APICallbackHandler and a pool of 10
 * threads, and reports every outcome through the handler. A null number or a missing connection is
 * answered at once on the caller's thread. Otherwise a task posts the lookup, parses it and calls
 * back from a pool thread. close stops the pool, after which further submissions are rejected.
 */
package is.ja.jandroid;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import is.ja.resultparser.Contact;
import is.ja.resultparser.JaLookupException;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncAPI {
	private static final String TAG = "API";
	private Context context;
	private API api;
	private final ResultCallback cb;
	private ExecutorService exeThread;
	private static final int THREAD_POOL_SIZE = 10;
	
	AsyncAPI(Context context) {
		this(context, new ToastMaster(context));
	}
	
	AsyncAPI(Context context, ToastMaster toastMaster) {
		this.context = context;
		cb = new APICallbackHandler(toastMaster, context);
		api = new API(context);
		exeThread = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
	}

	void close() {
		// Interrupts running lookups and drops queued ones.
		exeThread.shutdownNow();
	}

	void getResult(final String phonenumber, final Contact.CallDirection callDirection, boolean duringCall, final LookupNameService noConnectionListener, boolean knowPhone) {
		// A fresh lookup: not persisted, not expired, id 0, not an error update.
		getResult(phonenumber, callDirection, false, false, 0, false, duringCall, noConnectionListener, knowPhone);
	}

	void getResultForError(final String phonenumber, final Contact.CallDirection callDirection, final long id) {
		// Retries a stored error record: persisted, with its id, flagged as an error update and
		// never run during a call.
		getResult(phonenumber, callDirection, true, false, id, true, false, null, false);
	}

	void getResult(final String phonenumber, final Contact.CallDirection callDirection, final boolean persisted, final boolean expired, final long id, final boolean isErrorUpdate, final boolean duringCall, final LookupNameService noConnectionListener, final boolean knowPhone) {
		// A null number is a hidden caller; the handler builds the secret-number contact without
		// making any request.
		if (phonenumber == null) {
			cb.handleResult(null, callDirection, persisted, expired, id, isErrorUpdate, null, false);
		} else {
			if (!isOnline()) {
	            Log.d(TAG, "not online");
	        	cb.handleError(phonenumber, callDirection, persisted, expired, id, isErrorUpdate, new JaLookupException(ErrorMessages.NO_DATA_CONNECTION));
			} else {
	            Log.d(TAG, "executing API call");
				exeThread.submit(new Runnable() {
		            @Override
		            public void run() {
                        try {
                            String xml = api.remoteLookUp(phonenumber , duringCall, callDirection);
                            List<Contact> res = api.parseResults(xml);
                            cb.handleResult(phonenumber, callDirection, persisted, expired, id, isErrorUpdate, res, knowPhone);
                        } catch (JaLookupException e) {
                            // During a call with a listener, a failure goes only to the listener
                            // and nothing is stored.
                            if (duringCall && noConnectionListener != null) {
                                noConnectionListener.noConnection(phonenumber);
                            } else {
                                cb.handleError(phonenumber, callDirection, persisted, expired, id, isErrorUpdate, e);
                            }
                        }
		            }
				});
			}
		}
	}
	
	/**
	 * Requires a connected network; connecting is not enough here.
	 */
	public boolean isOnline() {
	    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    return (netInfo != null && netInfo.isConnected());
	}
	
}
