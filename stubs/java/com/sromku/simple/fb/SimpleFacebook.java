/*
 * Stand-in for the Facebook sign-in library, not the library: configuration and a login. The
 * login contacts nothing; it answers a token of its own making once a configuration was set.
 */
package com.sromku.simple.fb;

import android.app.Activity;

import java.util.UUID;

public class SimpleFacebook {

    private static SimpleFacebookConfiguration configuration;

    private SimpleFacebook() {
    }

    public static void setConfiguration(SimpleFacebookConfiguration config) {
        configuration = config;
    }

    public static SimpleFacebook getInstance(Activity activity) {
        return new SimpleFacebook();
    }

    public void login(OnLoginListener listener) {
        if (configuration == null) {
            listener.onFail("No configuration set");
        } else {
            listener.onLogin("fb-" + UUID.randomUUID());
        }
    }

    public interface OnLoginListener {
        void onLogin(String accessToken);

        void onFail(String reason);
    }
}
