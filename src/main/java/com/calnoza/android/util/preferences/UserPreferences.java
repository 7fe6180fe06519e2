/*
 * Stores the signed-in user's profile, per-service access keys and secrets, a token expiry time,
 * tooltip flags, a phone-code prefix, a saved keyboard height and a local text entry in one
 * private SharedPreferences file. A single lazily built instance wraps the file. Some setters
 * write through a fresh edit() each time, and others through one Editor kept from construction.
 * logout() wipes the file but keeps one tooltip flag, then drops the instance so the next
 * getInstance builds a new one.
 */
package com.calnoza.android.util.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.calnoza.android.CalnozaApplication;
import com.calnoza.android.content.User;

public class UserPreferences {
    private static final String USER_PREFERENCE = "user_pref";
    private static final String KEY_USER_ID = "KEY_USER_ID";
    private static final String KEY_USER_NAME = "KEY_USER_NAME";
    private static final String KEY_AVATAR_URL = "KEY_AVATAR_URL";
    private static final String IS_TOOL_TIP_SHOWED = "IS_TOOL_TIP_SHOWED";
    private static final String IS_DOODLE_TOOL_TIP_SHOWED = "IS_DOODLE_TOOL_TIP_SHOWED";
    private static final String FACEBOOK_EXPIRATION_DATE = "FACEBOOK_EXPIRATION_DATE";
    private static final String FACEBOOK_ACCESS_TOKEN = "FACEBOOK_ACCESS_TOKEN";
    private static final String TUMBLR_ACCESS_KEY = "TUMBLR_ACCESS_KEY";
    private static final String TUMBLR_ACCESS_SECRET = "TUMBLR_ACCESS_SECRET";
    private static final String TWITTER_ACCESS_KEY = "TWITTER_ACCESS_KEY";
    private static final String TWITTER_ACCESS_SECRET = "TWITTER_ACCESS_SECRET";

    /**
     * Local text entry that clearLocalHeyku() blanks.
     */
    private static final String HEYKU = "HEYKU";

    private SharedPreferences sharedPreferences;
    /**
     * Made once in the constructor and reused by setUserId, setTokenExpDate, setUserName,
     * setAvatarUrl, the two tooltip setters and clear(), so its pending edits are shared among
     * them.
     */
    private SharedPreferences.Editor editor;

    private static UserPreferences preferences = null;

    private UserPreferences(Context context) {
        sharedPreferences = context.getSharedPreferences(
                USER_PREFERENCE,
                Context.MODE_PRIVATE
        );

        editor = sharedPreferences.edit();
    }

    /**
     * A null context falls back to CalnozaApplication.getInstance(). Only the first call's context
     * builds the instance, and later contexts are ignored until logout() resets it.
     */
    public static UserPreferences getInstance(Context context) {
        if (context == null) {
            context = CalnozaApplication.getInstance();
        }

        if (preferences == null) {
            preferences = new UserPreferences(context);
        }

        return preferences;
    }

    /**
     * apply() writes to disk in the background, and in-memory reads see the new values at once.
     * KEY_USER_ID is the same key that getUserId and setUserId use.
     */
    public void saveUser(User user) {
        sharedPreferences
                .edit()
                .putInt(KEY_USER_ID, user.getId())
                .putString("PenName", user.getPenName())
                .putString("PhotoUrlLarge", user.getPhotoUrlLarge())
                .putString("SmallImageUrl", user.getSmallImageUrl())
                .putString("Email", user.getEmail())
                .putInt("NumberOfFollowers", user.getFollowers())
                .putInt("NumberOfFollowing", user.getFollowing())
                .putString("PhoneNumber", user.getPhoneNumber())
                .apply();

        CalnozaApplication.updateUser();
    }

    /**
     * A user that was never saved comes back with id -1, empty strings and zero counts, not null.
     */
    public User loadUser() {
        User user = new User();

        user.setId(sharedPreferences.getInt(KEY_USER_ID, -1));
        user.setPenName(sharedPreferences.getString("PenName", ""));
        user.setPhotoUrlLarge(sharedPreferences.getString("PhotoUrlLarge", ""));
        user.setSmallImageUrl(sharedPreferences.getString("SmallImageUrl", ""));
        user.setEmail(sharedPreferences.getString("Email", ""));
        user.setFollowers(sharedPreferences.getInt("NumberOfFollowers", 0));
        user.setFollowing(sharedPreferences.getInt("NumberOfFollowing", 0));
        user.setPhoneNumber(sharedPreferences.getString("PhoneNumber", ""));

        return user;
    }

    public void saveCode(String code) {
        sharedPreferences.edit().putString("code", code).apply();
    }

    public String getCode() {
        // Returns "+1" until saveCode has stored a value.
        return sharedPreferences.getString("code", "+1");
    }

    /**
     * Works on the static instance, not this, and then nulls it so the next getInstance call opens
     * a new wrapper.
     */
    public void logout() {
        preferences.clear();
        preferences = null;
    }

    // Clears everything except the tool tip flag.
    public void clear() {
        // Read before the clear, or the flag would already be gone. The doodle tooltip flag is not
        // kept.
        boolean isToolTipShowed = sharedPreferences.getBoolean(IS_TOOL_TIP_SHOWED, false);
        editor.clear().commit();
        editor.putBoolean(IS_TOOL_TIP_SHOWED, isToolTipShowed).commit();
    }

    public String getTwitterAccessKey() {
        // Each of these credential getters returns null until the matching setter has run, or
        // after its clear method.
        return sharedPreferences.getString(TWITTER_ACCESS_KEY, null);
    }

    public String getTwitterAccessSecret() {
        return sharedPreferences.getString(TWITTER_ACCESS_SECRET, null);
    }

    /**
     * commit() writes synchronously, and its success result is ignored here and in the other
     * commit() setters.
     */
    public void setTwitterAccess(String accessKey, String accessKeySecret) {
        sharedPreferences.edit()
                .putString(TWITTER_ACCESS_KEY, accessKey)
                .putString(TWITTER_ACCESS_SECRET, accessKeySecret)
                .commit();
    }

    public void clearTwitterAccess() {
        sharedPreferences.edit()
                .remove(TWITTER_ACCESS_KEY)
                .remove(TWITTER_ACCESS_SECRET)
                .commit();
    }

    public String getTumblrAccessKey() {
        return sharedPreferences.getString(TUMBLR_ACCESS_KEY, null);
    }

    public String getTumblrAccessSecret() {
        return sharedPreferences.getString(TUMBLR_ACCESS_SECRET, null);
    }

    public void setTumblrAccess(String accessKey, String accessKeySecret) {
        sharedPreferences.edit()
                .putString(TUMBLR_ACCESS_KEY, accessKey)
                .putString(TUMBLR_ACCESS_SECRET, accessKeySecret)
                .commit();
    }

    public void clearTumblrAccess() {
        sharedPreferences.edit()
                .remove(TUMBLR_ACCESS_KEY)
                .remove(TUMBLR_ACCESS_SECRET)
                .commit();
    }

    public String getFacebookAccessToken() {
        return sharedPreferences.getString(FACEBOOK_ACCESS_TOKEN, null);
    }

    public void setFacebookAccessToken(String accessToken) {
        sharedPreferences.edit()
                .putString(FACEBOOK_ACCESS_TOKEN, accessToken)
                .commit();
    }

    public int getUserId() {
        return sharedPreferences.getInt(KEY_USER_ID, -1);
    }

    public void setUserId(int aUserId) {
        editor.putInt(KEY_USER_ID, aUserId).commit();
    }

    public long getTokenExpDate() {
        // Returns -1 when no expiry time has been stored.
        return sharedPreferences.getLong(FACEBOOK_EXPIRATION_DATE, -1);
    }

    public void setTokenExpDate(long value) {
        editor.putLong(FACEBOOK_EXPIRATION_DATE, value).commit();
    }

    public void setUserName(String name) {
        editor.putString(KEY_USER_NAME, name).commit();
    }

    public String getUserName() {
        return sharedPreferences.getString(KEY_USER_NAME, null);
    }

    public void setAvatarUrl(String url) {
        editor.putString(KEY_AVATAR_URL, url).commit();
    }

    public String getAvatarUrl() {
        return sharedPreferences.getString(KEY_AVATAR_URL, null);
    }

    public boolean isToolTipShowed() {
        return sharedPreferences.getBoolean(IS_TOOL_TIP_SHOWED, false);
    }

    public void setToolTipShowed(boolean isShowed) {
        editor.putBoolean(IS_TOOL_TIP_SHOWED, isShowed).commit();
    }

    public boolean isDoodleToolTipShowed() {
        return sharedPreferences.getBoolean(IS_DOODLE_TOOL_TIP_SHOWED, false);
    }

    public void setDoodleToolTipShowed(boolean isShowed) {
        editor.putBoolean(IS_DOODLE_TOOL_TIP_SHOWED, isShowed).commit();
    }

    public void clearLocalHeyku() {
        // Stores an empty string instead of removing the key, so the key stays present.
        sharedPreferences.edit()
                .putString(HEYKU, "").commit();
    }

    public void saveHeight(int aHeight) {
        sharedPreferences.edit().putInt("height_with_keyboard", aHeight).apply();
    }

    public int getHeight() {
        // Returns 0 when nothing is stored, and KeyboardHandler reads 0 as no height saved yet.
        return sharedPreferences.getInt("height_with_keyboard", 0);
    }
}
