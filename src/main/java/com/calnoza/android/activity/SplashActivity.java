/*
 * Entry screen that starts install tracking and crash reporting, then opens the main tabs if a
 * saved user has a positive id, or registration otherwise.
 */
package com.calnoza.android.activity;

import android.content.Intent;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.Crashlytics;
import com.calnoza.android.util.preferences.UserPreferences;

/**
 * Activity for welcome screen
 */
public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppsFlyerLib.setAppsFlyerKey("YOUR_APPSFLYER_DEV_KEY");
        AppsFlyerLib.sendTracking(getApplicationContext());
        Crashlytics.start(this);
        // A saved user id of zero or less counts as not registered.
        if (UserPreferences.getInstance(this).loadUser().getId() > 0) {
            startActivity(new Intent(this, TabActivity.class));
        } else startActivity(new Intent(this, RegistrationActivity.class));
    }

    /**
     * Finishes once it is resumed, so Back does not return to the splash screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        finish();
    }
}
