/*
 * Receives push messages, waits two seconds and then routes each one by its NotificationType
 * extra. For each recognized type it sends an in-package broadcast whose action is the type code,
 * carrying the message and type-specific extras. It also builds a TabActivity intent with matching
 * extras, and createNotif posts a system notification from it only while CalnozaApplication
 * reports no visible activity. Friend-joined messages first fetch the joining user's profile, so
 * their broadcast and notification come from the network callback. Messages of other types are
 * dropped.
 */
package com.calnoza.android;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.calnoza.android.activity.TabActivity;
import com.calnoza.android.api.RequestManager;
import com.calnoza.android.api.response.UserProfileResponse;
import com.calnoza.android.content.Group;
import com.calnoza.android.content.User;
import com.calnoza.android.util.SoundPlayer;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    /**
     * Reassigned on each onReceive and read later by createNotif.
     */
    private NotificationManager notificationManager;
    /**
     * Extra key read from the push intent and reused as the key in openIntent.
     */
    public static final String NOTIFICATION_TYPE = "NotificationType";
    /**
     * These codes double as broadcast actions, so in-app receivers filter on the same strings.
     */
    public static final String CALNOZA_MESSAGE = "5";
    public static final String GROUP_MESSAGE = "8";
    public static final String FRIEND_JOINED = "7";
    public static final String GROUP_ADDED_YOU = "9";
    public static final String COMMENT_MESSAGE = "11";
    public static final String GROUP_COMMENT_MESSAGE = "12";

    @Override
    public void onReceive(final Context context, final Intent messageIntent) {
        notificationManager = (NotificationManager) CalnozaApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The work runs 2000 ms after onReceive returns, on the looper of the thread that
        // delivered the broadcast; the broadcast is held open until then.
        final PendingResult result = goAsync();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                sendNotif(messageIntent);
                result.finish();
            }
        }, 2000);
    }

    private void sendNotif(final Intent messageIntent) {
        // setPackage limits delivery of the broadcast to this app's receivers.
        final Intent broadcast = new Intent();
        broadcast.setPackage(CalnozaApplication.getContext().getPackageName());

        // CLEAR_TOP is set on this intent in every branch, so tapping the notification brings an
        // existing TabActivity forward instead of stacking a new one on top.
        final Intent openIntent = new Intent(CalnozaApplication.getContext(), TabActivity.class);

        // Copied for every type, but the broadcast is sent only from a matching branch.
        broadcast.putExtra("message", messageIntent.getStringExtra("message"));

        // The raw "data" string is passed through under the key "Calnoza" to both listeners and
        // the opened activity.
        if (CALNOZA_MESSAGE.equals(messageIntent.getStringExtra(NOTIFICATION_TYPE))) {
            broadcast.setAction(CALNOZA_MESSAGE);
            broadcast.putExtra("Calnoza", messageIntent.getStringExtra("data"));
            openIntent.putExtra(NOTIFICATION_TYPE, CALNOZA_MESSAGE);
            openIntent.putExtra("Calnoza", messageIntent.getStringExtra("data"));
            openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            CalnozaApplication.getContext().sendBroadcast(broadcast);
            createNotif(openIntent, messageIntent);

        } else if (GROUP_MESSAGE.equals(messageIntent.getStringExtra(NOTIFICATION_TYPE))) {
            broadcast.setAction(GROUP_MESSAGE);
            broadcast.putExtra("Calnoza", messageIntent.getStringExtra("data"));
            openIntent.putExtra(NOTIFICATION_TYPE, GROUP_MESSAGE);
            openIntent.putExtra("Calnoza", messageIntent.getStringExtra("data"));
            openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            CalnozaApplication.getContext().sendBroadcast(broadcast);
            createNotif(openIntent, messageIntent);

        } else if (FRIEND_JOINED.equals(messageIntent.getStringExtra(NOTIFICATION_TYPE))) {
            broadcast.setAction(FRIEND_JOINED);

            openIntent.putExtra(NOTIFICATION_TYPE, FRIEND_JOINED);
            openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            broadcast.putExtra("InfoUserID", Integer.valueOf(messageIntent.getStringExtra("InfoUserID")));
            // Broadcast and notification happen only on success, and openIntent then carries the
            // full fetched User.
            RequestManager.getUserProfile(Integer.valueOf(messageIntent.getStringExtra("InfoUserID")), false, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(String content) {
                    super.onSuccess(content);
                    UserProfileResponse userResponse = new Gson().fromJson(content, UserProfileResponse.class);
                    openIntent.putExtra("User", userResponse.getUser());
                    CalnozaApplication.getContext().sendBroadcast(broadcast);
                    createNotif(openIntent, messageIntent);

                }
            });
            // This line runs before onSuccess can fire, so the broadcast sent there already
            // carries this User built from the id and the message text.
            broadcast.putExtra("User", new User(Integer.valueOf(messageIntent.getStringExtra("InfoUserID")), messageIntent.getStringExtra("message").replace("", "")));

        } else if (GROUP_ADDED_YOU.equals(messageIntent.getStringExtra(NOTIFICATION_TYPE))) {
            broadcast.setAction(GROUP_ADDED_YOU);

            broadcast.putExtra("InfoGroupID", Integer.valueOf(messageIntent.getStringExtra("InfoGroupID")));
            broadcast.putExtra("InfoUserID", Integer.valueOf(messageIntent.getStringExtra("InfoUserID")));
            openIntent.putExtra(NOTIFICATION_TYPE, GROUP_ADDED_YOU);
            openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            openIntent.putExtra("Group", new Group(Integer.valueOf(messageIntent.getStringExtra("InfoGroupID")), messageIntent.getStringExtra("message").replace("you've been added to ", "")));
            CalnozaApplication.getContext().sendBroadcast(broadcast);
            createNotif(openIntent, messageIntent);

        } else if (COMMENT_MESSAGE.equals(messageIntent.getStringExtra(NOTIFICATION_TYPE))) {
            broadcast.setAction(messageIntent.getStringExtra(NOTIFICATION_TYPE));
            broadcast.putExtra("Calnoza", messageIntent.getStringExtra("data"));
            openIntent.putExtra(NOTIFICATION_TYPE, messageIntent.getStringExtra(NOTIFICATION_TYPE));
            openIntent.putExtra("Calnoza", messageIntent.getStringExtra("data"));
            openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            CalnozaApplication.getContext().sendBroadcast(broadcast);
            createNotif(openIntent, messageIntent);

        } else if (GROUP_COMMENT_MESSAGE.equals(messageIntent.getStringExtra(NOTIFICATION_TYPE))) {
            broadcast.setAction(messageIntent.getStringExtra(NOTIFICATION_TYPE));
            broadcast.putExtra("Calnoza", messageIntent.getStringExtra("data"));
            openIntent.putExtra(NOTIFICATION_TYPE, messageIntent.getStringExtra(NOTIFICATION_TYPE));
            openIntent.putExtra("Calnoza", messageIntent.getStringExtra("data"));
            openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            CalnozaApplication.getContext().sendBroadcast(broadcast);
            createNotif(openIntent, messageIntent);
        }

    }

    /**
     * The request code is the current millis mod 100000 (123456789 gives 56789), so successive
     * PendingIntents rarely collide and FLAG_UPDATE_CURRENT does not overwrite the extras of
     * earlier ones. The notification id is always 0, so each new notification replaces the
     * previous one on screen. The sound plays only when a notification is posted.
     */
    private void createNotif(Intent openIntent, Intent messageIntent) {
        if (CalnozaApplication.isActivityVisible() == false) {
            PendingIntent pIntent = PendingIntent.getActivity(CalnozaApplication.getContext(), (int) (System.currentTimeMillis() % 100000), openIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(CalnozaApplication.getContext())
                    .setSmallIcon(R.drawable.icon_calnoza)
                    .setContentTitle("Calnoza")
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(messageIntent.getStringExtra("message")))
                    .setContentText(messageIntent.getStringExtra("message")).setAutoCancel(true);
            mBuilder.setContentIntent(pIntent);
            notificationManager.notify(0, mBuilder.build());
            SoundPlayer.playMusic(R.raw.push_notification);

        }
    }
}
