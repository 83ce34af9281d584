/*
 * Shows one shared progress wheel in the header while some start call has not yet been matched by
 * a stop. A counter tracks nested calls, and the wheel hides when the counter drops to zero. A
 * watchdog thread created by start hides the wheel and zeroes the counter once 20 seconds pass
 * without a new start. init must be called first; until then start and stop do nothing.
 */
package is.ja.jandroid;

import android.app.Activity;

public class HeaderProgressWheel {
    private static ProgressWheel spinner;
    private static Activity activity;
    private static int count = 0;
    private static volatile long startTime;
    private static ResetThread resetThread;
    private static HeaderProgressWheel instance;

    private HeaderProgressWheel() {
    }


    public static void init(ProgressWheel spinner, Activity activity) {
        HeaderProgressWheel.spinner = spinner;
        HeaderProgressWheel.activity = activity;
    }

    public static synchronized void start() {
        if (spinner != null) {
            count++;

            // View changes are posted to the UI thread, so start can be called from a background
            // thread.
            activity.runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    spinner.setVisibility(ProgressWheel.VISIBLE);
                    spinner.spin();
                }
            });
            if (resetThread == null) {
                resetThread = new ResetThread();
            }
            // Each start pushes the watchdog deadline back; for example, starts at 0 s and 15 s
            // keep the wheel running until about 35 s.
            startTime = System.currentTimeMillis();
        }
    }

    public static synchronized void stop() {
        if (spinner != null) {
            count--;
            // Extra stop calls are clamped, so the count never goes below zero.
            if (count < 0) {
                count = 0;
            }
            if (count == 0) {
                activity.runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        spinner.setVisibility(ProgressWheel.GONE);
                        spinner.stopSpinning();
                    }
                });

                if (resetThread != null) {
                    resetThread.kill();
                    resetThread = null;
                }
            }
        }
    }

    /**
     * Called from the watchdog thread. It kills that thread, which then leaves its loop after the
     * current pass.
     */
    private static synchronized void reset() {
        if (spinner != null) {

            count = 0;
            activity.runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    spinner.setVisibility(ProgressWheel.GONE);
                    spinner.stopSpinning();
                }
            });
            if (resetThread != null) {
                resetThread.kill();
                resetThread = null;
            }
        }
    }

    // Hides the spinner if it has been running for more than 20 seconds
    private static class ResetThread extends Thread {
        /**
         * Volatile so that the loop sees kill when it is set from another thread.
         */
        volatile boolean killed = false;
        public ResetThread() {
            // The thread starts itself as soon as it is constructed.
            start();
        }

        void kill() {
            killed = true;
        }

        @Override
        public void run() {
            while (!killed) {
                try {
                    // Checks about twice a second, so the wheel hides within about half a second
                    // after the 20 s limit.
                    sleep(500);
                } catch (InterruptedException e) {
                    // Ignore error
                }
                long now = System.currentTimeMillis();
                if (now - HeaderProgressWheel.startTime > 20000) {
                    reset();
                }
            }
        }
    }
}
