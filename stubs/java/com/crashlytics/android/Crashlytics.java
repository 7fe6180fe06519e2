/*
 * Stand-in for the crash reporting library, not the library: only the members the app calls.
 * Nothing is sent anywhere; log() writes to android.util.Log.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void start(Context context) {
        Log.i(TAG, "start");
    }

    public static void log(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }
}
