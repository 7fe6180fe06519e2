/*
 * Stand-in for the push registration library, not the library: only the members the app calls.
 * register() answers a fresh token of its own making and contacts nothing.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /** Declares IOException as the library does; this stand-in never throws it. */
    public String register(String senderId) throws IOException {
        return "gcm-" + UUID.randomUUID();
    }
}
