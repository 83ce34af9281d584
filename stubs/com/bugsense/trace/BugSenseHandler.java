/*
 * Stand-in for the BugSense crash-reporting library (com.bugsense.trace), which no Maven
 * registry serves. It only has the static calls this app makes. Each call writes one line to
 * the Android log; it installs no crash handler, keeps no session and sends nothing anywhere.
 */
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public final class BugSenseHandler {

    private static final String TAG = "BugSenseHandler";

    private BugSenseHandler() {
    }

    public static void initAndStartSession(Context context, String apiKey) {
        Log.d(TAG, "initAndStartSession (stand-in, nothing is reported)");
    }

    public static void setUserIdentifier(String userIdentifier) {
        Log.d(TAG, "setUserIdentifier " + userIdentifier);
    }

    public static void startSession(Context context) {
        Log.d(TAG, "startSession");
    }

    public static void closeSession(Context context) {
        Log.d(TAG, "closeSession");
    }
}
