/*
 * Stand-in for the Crashlytics crash-reporting library (com.crashlytics.android), which no
 * Maven registry serves. It only has the one call this app makes, start(Context), which writes a
 * line to the Android log; it installs no crash handler and sends nothing anywhere.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public final class Crashlytics {

    private Crashlytics() {
    }

    public static void start(Context context) {
        Log.d("Crashlytics", "start (stand-in, nothing is reported)");
    }
}
