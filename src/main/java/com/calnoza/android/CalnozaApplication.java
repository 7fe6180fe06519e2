/*
 * Application subclass that, at startup, caches the app context, the saved user and three
 * typefaces in static fields, configures the Facebook helper library and starts push-notification
 * registration. Registration reads a token from the "GCM" preferences, which counts only if it was
 * stored under the current version code. Otherwise a background task registers with Google Cloud
 * Messaging, stores the token with that version and sends it to the server through RequestManager.
 * The static accessors for context, user and typefaces read fields that onCreate sets, so they
 * return null before it runs. The activity-visibility flag is written through activityResumed and
 * activityPaused, and GcmBroadcastReceiver reads it to decide whether to post a notification.
 */
package com.calnoza.android;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.calnoza.android.api.RequestManager;
import com.calnoza.android.api.response.UserProfileResponse;
import com.calnoza.android.content.User;
import com.calnoza.android.images.CalnozaImageLoader;
import com.calnoza.android.util.preferences.UserPreferences;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.SimpleFacebookConfiguration;

import java.io.IOException;

public class CalnozaApplication extends Application {
    /**
     * Assigned in onCreate; getInstance returns null until then.
     */
    private static CalnozaApplication sInstance;


    /**
     * Read by GcmBroadcastReceiver.createNotif, which posts nothing while this is true.
     */
    private static boolean activityVisible;

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    /**
     * Suppresses system notifications until activityPaused is called.
     */
    public static void activityResumed() {
        activityVisible = true;

    }

    public static void activityPaused() {
        activityVisible = false;
    }


    public final static String FLURRY_APIKEY = "YOUR_FLURRY_API_KEY";
    public static final String APP_VERSION = "a0.0.1";

    /**
     * Passed to gcm.register to obtain the device token.
     */
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Tag used on log messages.
     */
    public static final String TAG = "kep";

    private static final String APP_NAMESPACE = "calnoza_app";


    /**
     * Together these two keys record a token and the versionCode it was issued under, so an app
     * update makes getRegistrationId discard the token.
     */
    private static final String PROPERTY_REG_ID = "RegId";
    private static final String PROPERTY_APP_VERSION = "AppVersion";

    /**
     * Set from getApplicationContext in onCreate, which lives as long as the process; static
     * helpers here and in the receiver depend on it.
     */
    private static Context context;

    private static String registeredPhone;
    private static String registeredCountryCode;
    /**
     * Built once in onCreate and shared, so every view reuses the same Typeface objects.
     */
    public static Typeface AdelleSansSemiBold;
    public static Typeface AdelleSansRegular;
    public static Typeface Calibri;
    private GoogleCloudMessaging gcm;
    private String regid;

    /**
     * In-memory copy of the user saved in UserPreferences; it can lag behind the preferences until
     * updateUser is called.
     */
    private static User user;
    /**
     * Filled by saveUserPhoto or by the first successful load in getUserPhoto.
     */
    private static Bitmap profilePicture;
    private static String PROFILE_IMAGE_PATH =
            Environment.getExternalStorageDirectory().getAbsolutePath() + "/user_profile.png";

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        context = getApplicationContext();
        // Loaded once at startup. getCurrentUser reloads only if this ends up null.
        user = UserPreferences.getInstance(CalnozaApplication.this).loadUser();

        // Each font is read from the assets folder once, here, rather than per view.
        AdelleSansSemiBold = Typeface.createFromAsset(context.getAssets(), "fonts/AdelleSans-SemiBold.ttf");
        AdelleSansRegular = Typeface.createFromAsset(context.getAssets(), "fonts/AdelleSansBasic-Regular.ttf");
        Calibri = Typeface.createFromAsset(context.getAssets(), "fonts/calibri.ttf");

        Permission[] permissions = new Permission[]{
                Permission.BASIC_INFO,
                Permission.PUBLISH_ACTION,
                Permission.PUBLISH_STREAM
        };

        // Installed globally, so later SimpleFacebook use picks up this app id, namespace and
        // permission set.
        SimpleFacebookConfiguration configuration = new SimpleFacebookConfiguration.Builder()
                .setAppId(getContext().getResources().getString(R.string.facebook_app_id))
                .setNamespace(APP_NAMESPACE)
                .setPermissions(permissions)
                .build();

        SimpleFacebook.setConfiguration(configuration);

        // Runs after context is set, because the preference and version lookups it triggers read
        // that static field.
        registerNotifications();

    }


    /**
     * When a valid token is stored, it is sent to the server again on every call. When none is
     * valid, the background task obtains, stores and sends one itself.
     */
    public void registerNotifications() {
        regid = getRegistrationId();

        if (regid.isEmpty()) {
            registerInBackground();
        }
        if (!regid.isEmpty()) {
            RequestManager.updateNotificationToken(regid, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(String s) {
                    super.onSuccess(s);
                    Log.d(TAG, s);
                }
            });
        }

    }


    /**
     * Returns "" when no token is stored or when it was stored under another versionCode. For
     * example, a token saved at version 3 and read at version 4 gives "", which forces a new
     * registration. The Integer.MIN_VALUE default keeps a token saved without a version from
     * matching any positive versionCode.
     */
    private String getRegistrationId() {
        final SharedPreferences prefs = getGCMPreferences();
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");

        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }

        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion();
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }

        return registrationId;
    }

    private SharedPreferences getGCMPreferences() {
        return getContext().getSharedPreferences("GCM", Context.MODE_PRIVATE);
    }

    /**
     * Static and dependent on the static context, so it is only usable after onCreate.
     */
    private static int getAppVersion() {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }


    /**
     * gcm.register does blocking network I/O, so it runs in doInBackground. On IOException nothing
     * is stored and the message is only logged; the next registerNotifications call retries
     * because the preferences are still empty. The token is saved before the server call, so it
     * persists even if that request fails.
     */
    private void registerInBackground() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                String msg = "";
                try {
                    // Created lazily and kept on the instance for later registrations.
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    regid = gcm.register(SENDER_ID);
                    msg = "Device registered";

                    sendRegistrationIdToBackend();

                    // save the GCM token for accessing it when it needs to be
                    // refreshed/reactivated
                    storeRegistrationId(regid);

                    //send to server
                    RequestManager.updateNotificationToken(regid, new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(String s) {
                            super.onSuccess(s);
                            Log.d(TAG, s);
                        }
                    });


                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                    ex.printStackTrace();
                }
                Log.d(TAG, msg);
                return null;
            }

        }.execute(null, null, null);
    }


    private void sendRegistrationIdToBackend() {
        // TODO: Implement this method to send the registration token to the
        // server.

    }

    /**
     * Saves the token together with the current versionCode. The commit is synchronous, which is
     * acceptable because the caller is already on a background thread.
     */
    private void storeRegistrationId(String regId) {
        final SharedPreferences prefs = getGCMPreferences();
        int appVersion = getAppVersion();
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    public static CalnozaApplication getInstance() {
        return sInstance;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Dereferences getCurrentUser(), so a user must already be loaded.
     */
    public static String getUserPhoneNumber() {
        return getCurrentUser().getPhoneNumber();
    }

    /**
     * Reloads from preferences only while the cache is null, so a null result from loadUser makes
     * the next call try again.
     */
    public static User getCurrentUser() {
        if (user != null) {
            return user;
        } else {
            user = UserPreferences.getInstance(CalnozaApplication.getContext()).loadUser();
            return user;
        }
    }

    /**
     * Reloads unconditionally; needed after the stored user changes, because getCurrentUser
     * otherwise keeps the old object.
     */
    public static void updateUser() {
        user = UserPreferences.getInstance(CalnozaApplication.getContext()).loadUser();
    }

    /**
     * Fetches the profile for the current user's id. A response user is saved only when it is
     * present with an id above zero. The save writes to preferences only, so the static user
     * changes only after updateUser runs.
     */
    public static void updateUserProfile() {
        RequestManager.getUserProfile(CalnozaApplication.getCurrentUser().getId(), false, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                UserProfileResponse userProfileResponse = new Gson().fromJson(content, UserProfileResponse.class);
                if (userProfileResponse.getUser() != null && userProfileResponse.getUser().getId() > 0) {
                    UserPreferences.getInstance(CalnozaApplication.getContext())
                            .saveUser(userProfileResponse.getUser());
                }
            }
        });
    }

    /**
     * Caches in memory only; nothing is written to disk.
     */
    public static void saveUserPhoto(Bitmap bitmap) {
        profilePicture = bitmap;
    }

    /**
     * On a cache hit the handler is called synchronously. On a miss the large photo URL is loaded,
     * cached and then passed to the handler, which is called only from onLoadingComplete and never
     * on failure.
     */
    public static void getUserPhoto(final BitmapHandler bitmapHandler) {
        if (profilePicture == null) {

            CalnozaImageLoader.getInstance(CalnozaApplication.getContext()).loadImage(CalnozaApplication.getCurrentUser().getPhotoUrlLarge(),
                    CalnozaImageLoader.getProfileImageOptions(), new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            profilePicture = loadedImage;
                            bitmapHandler.handled(loadedImage);
                        }
                    });
        } else {
            bitmapHandler.handled(profilePicture);
        }
    }

    /**
     * Callback that receives the profile bitmap from getUserPhoto.
     */
    public interface BitmapHandler {

        public void handled(Bitmap bitmap);

    }
}
