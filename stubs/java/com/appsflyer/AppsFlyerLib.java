/*
 * Stand-in for the install and event tracking library, not the library: only the members the app
 * calls. It records nothing remote and only logs each call.
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

public class AppsFlyerLib {

    private static final String TAG = "AppsFlyerLib";

    public static void setAppsFlyerKey(String key) {
        Log.i(TAG, "setAppsFlyerKey");
    }

    public static void sendTracking(Context context) {
        Log.i(TAG, "sendTracking");
    }

    public static void sendTrackingWithEvent(Context context, String eventName, String value) {
        Log.i(TAG, "sendTrackingWithEvent " + eventName + " " + value);
    }
}
