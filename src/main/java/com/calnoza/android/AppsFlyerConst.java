/*
 * Holds three static strings naming user actions: publishing a slip, inviting friends and
 * completing signup.
 */
package com.calnoza.android;

public class AppsFlyerConst {
    public static String UserPublishedSlip = "User publish slip";
    public static String UserInvitedFriendsToApp = "User invited friends to app";
    public static String UserCompletesSignup = "user completed signup";
}
