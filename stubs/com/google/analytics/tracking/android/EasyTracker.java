/*
 * Stand-in for EasyTracker from the Google Analytics v3 SDK for Android
 * (com.google.analytics.tracking.android), which no Maven registry serves. It has only the calls
 * this app makes. Every hit passed to send() is written to the Android log with Log.i (tag
 * "EasyTracker") and activity starts and stops are logged with Log.d; nothing is queued, stored
 * or sent over the network, and no analytics configuration is read.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EasyTracker {

    private static final String TAG = "EasyTracker";
    private static EasyTracker instance;

    private EasyTracker() {
    }

    /** One tracker for the whole process; the context is not kept. */
    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public void send(Map<String, String> hit) {
        Log.i(TAG, "hit " + hit);
    }

    public void activityStart(Activity activity) {
        Log.d(TAG, "activityStart " + activity.getClass().getName());
    }

    public void activityStop(Activity activity) {
        Log.d(TAG, "activityStop " + activity.getClass().getName());
    }
}
