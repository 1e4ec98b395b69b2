/*
 * Defines notification channel ids and names and, on Android O and later, creates the channel that
 * MessagingService posts card notifications to.
 */
package me.brivira.sendeeapp.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import me.brivira.sendeeapp.QPApp;

public class NotificationHelper {

    public static final String CH_ID_LOCAL = "me.brivira.sendeeapp.lite.LOCAL";
    public static final String CH_NAME_LOCAL = "LOCAL_PUSH_CHANNEL";

    public static final String CH_ID_API = "me.brivira.sendeeapp.lite.API";
    public static final String CH_NAME_API = "SERVICE_PUSH_CHANNEL";

    public static void createNotificationChannel() {
        if (SDKUtils.minOreo()) {
            NotificationManager notificationManager = (NotificationManager) QPApp.getApp().getSystemService(Context.NOTIFICATION_SERVICE);
            // The lookup makes the call idempotent, which matters because it runs before every
            // notification. An existing channel, including any settings the user changed, is left
            // alone.
            if(notificationManager != null && notificationManager.getNotificationChannel(CH_ID_API) == null) {
                notificationManager.createNotificationChannel(new NotificationChannel(CH_ID_API, CH_NAME_API, NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
    }
}
