/*
 * Posts a status-bar message notification unless the active activity is an SmsThreadListActivity.
 * The two overloads that take a Class wrap the target activity in an explicit Intent and delegate
 * to the Intent overload. That overload builds the notification, registers a high-importance
 * channel on Android O and later, and posts it through a NotificationManager cached in a static
 * field shared by every call.
 */
package com.norrolor.android.bca.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import com.norrolor.android.bca.BcmApp;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.ui.screen.SmsThreadListActivity;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

public class NotificationUtils {

    private static final String TAG = "NotifUtls";

    public static final String SMS_THREAD_LIST_ACTIVITY = "com.norrolor.android.bca.ui.screen.SmsThreadListActivity";

    /**
     * Fetched from the context on the first post that needs it, then reused by all later calls.
     */
    private static NotificationManager mNM;

    // The channel ID.
    public static final String NOTIFICATION_CHANNEL_ID = "10001";

    /**
     * Passes a null aggregation tag; in the shown code the tag is only logged, so this behaves
     * like the tagged overload.
     */
    public static void showMessageNotification(Context context, int iNotificationID, CharSequence csTickerText,
            CharSequence csContentTitle, CharSequence csContentText, Class cStartupActivity) {
        String sAggregationTag = null;
        Intent notificationIntent = new Intent(context, cStartupActivity);
        showMessageNotification(context, iNotificationID, sAggregationTag, csTickerText, csContentTitle,
            csContentText, notificationIntent);
    }


    /**
     * Same as the Intent overload, with an explicit Intent that opens cStartupActivity when the
     * notification is tapped.
     */
    public static void showMessageNotification(Context context, int iNotificationID, String sAggregationTag,
            CharSequence csTickerText, CharSequence csContentTitle, CharSequence csContentText, Class cStartupActivity) {
        Intent notificationIntent = new Intent(context, cStartupActivity);
        showMessageNotification(context, iNotificationID, sAggregationTag, csTickerText, csContentTitle,
            csContentText, notificationIntent);
    }

    /**
     * The suppressed deprecations come from the single-argument Notification.Builder constructor
     * and getNotification, which the older-SDK path uses.
     */
    @SuppressWarnings("deprecation")
    public static void showMessageNotification(Context context, int iNotificationID, String sAggregationTag,
            CharSequence csTickerText, CharSequence csContentTitle, CharSequence csContentText,
            Intent notificationIntent) {
        // The cast assumes the application instance is a BcmApp; a null active activity fails the
        // instanceof test, so the notification is then posted.
        Activity activeActivity = ((BcmApp) BcmApp.getInstance()).getActiveActivityListener().getActiveActivity();
        // While the thread list is in front, nothing is posted and the call is only logged.
        if (activeActivity instanceof SmsThreadListActivity) {
           MyLog.i(TAG, "Current activity");
        }
        else {
            MyLog.i(TAG, "showMsgNot:tag=" + MyUtils.STR(sAggregationTag));

            // DEFAULT_ALL asks for default sound, vibration and lights, and auto-cancel removes
            // the notification when tapped. Request code 0 with FLAG_UPDATE_CURRENT makes intents
            // that match apart from their extras share one PendingIntent, so older notifications
            // open with the newest extras.
            Notification.Builder builder = new Notification.Builder(context).setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true).setSmallIcon(R.drawable.notification_plain).setTicker(csTickerText)
                .setContentText(csContentText).setContentTitle(csContentTitle)
                .setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT));

            if (mNM == null)
                mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android O a notification without a channel is not shown, so the channel is created
        // on every post and the builder is bound to its ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create a notification channel.
            String channelName = "NOTIFICATION_CHANNEL_NAME";
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, importance);

            // Enable notification lights.
            notificationChannel.enableLights(true);

            // Enable notification vibration.
            notificationChannel.enableVibration(true);

            // Set notification channel color.
            notificationChannel.setLightColor(Color.GREEN);

            // Set notification lock screen visibility.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            // Set notification channel id to notification builder.
            builder.setChannelId(NOTIFICATION_CHANNEL_ID);

            // Create/update the notification channel for show the notification in the notification bar.
            mNM.createNotificationChannel(notificationChannel);
        }

            if (mNM != null) {
                Notification notification;
                // build() exists from API 16; older platforms only have getNotification.
                if (Build.VERSION.SDK_INT >= 16) {
                    notification = builder.build();
                }
                else {
                    notification = builder.getNotification();
                }

                // Posting again with the same iNotificationID replaces the earlier notification
                // instead of adding a second one.
                mNM.notify(iNotificationID, notification);
            }
        }
    }
}
