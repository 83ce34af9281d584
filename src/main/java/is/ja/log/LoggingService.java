package is.ja.log;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

/**
 * Bound service that only batches backlog submissions on a 30 second delay. Clients reach it
 * through LocalBinder.
 */
public class LoggingService extends Service  {

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
    /**
     * Class used for the client Binder.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with IPC.
     */
    public class LocalBinder extends Binder {
        LoggingService getService() {
            // Return this instance of LoggingService so clients can call its methods
            return LoggingService.this;
        }
    }


    /**
     * Events logged within this window share one submission.
     */
    private static final int DELAY_MILLIS = 30000; // 30 Seconds

    private Handler handler = new Handler();
    private boolean scheduled;
    /**
     * The flag is cleared before submitting, so an event logged during submission can schedule the
     * next run.
     */
    private Runnable delayedTask = new Runnable() {
        @Override
        public void run() {
            scheduled = false;
            Analytics.submitBacklog();
        }
    };


    /**
     * Keeps at most one pending post. Calls made while a run is pending do nothing.
     */
    void submitLater() {
        if (!scheduled) {
            handler.postDelayed(delayedTask, DELAY_MILLIS);
            scheduled = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops a pending submission, so events still queued wait for the next scheduled run.
        handler.removeCallbacks(delayedTask);
    }
}
