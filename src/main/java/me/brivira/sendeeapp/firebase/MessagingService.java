/*
 * Handles incoming Firebase data messages that announce a received card. Each payload becomes a
 * PushReceivedCard; test messages and types other than card_received are ignored. When a screen is
 * registered with CardReceiverManager, the card goes out as a broadcast for that screen to handle.
 * Otherwise a system notification is posted from the main thread, and tapping it opens
 * ThemeLoaderActivity with the card.
 */
package me.brivira.sendeeapp.firebase;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import me.brivira.sendeeapp.CardReceiverManager;
import me.brivira.sendeeapp.QPApp;
import me.brivira.sendeeapp.R;
import me.brivira.sendeeapp.activity.ThemeLoaderActivity;
import me.brivira.sendeeapp.model.PushReceivedCard;

public class MessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);


        if (remoteMessage != null && remoteMessage.getData() != null) {
            final PushReceivedCard pushReceivedCard = new PushReceivedCard(remoteMessage.getData());
            if (!pushReceivedCard.isTest() && pushReceivedCard.getType().equals("card_received")) {
                // A positive count means a receiver is listening, so no notification is shown. The
                // broadcast action and the extra key are both card_received, and receivers must
                // read the card under that key.
                if (CardReceiverManager.getRegisteredReceiversCount() > 0) {
                    Intent intent = new Intent("card_received");
                    intent.putExtra("card_received", pushReceivedCard);
                    sendBroadcast(intent);
                } else {
                    showCardReceivedNotification(pushReceivedCard);
                }
            }

        }
    }

    private void showCardReceivedNotification(final PushReceivedCard pushReceivedCard) {
        // onMessageReceived runs off the main thread, so the user check and the notification work
        // run later on the main looper, after this method returns.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // With no current user, or no session token, the card is dropped without any
                // notice.
                if (QPApp.getApp().getCurrentUser() != null && QPApp.getApp().getCurrentUser().getSessionToken() != null) {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    Intent intent = new Intent(MessagingService.this, ThemeLoaderActivity.class);
                    intent.setAction("card_received");
                    intent.putExtra("card_received", pushReceivedCard);
                    // NEW_TASK is needed to start an activity from outside an activity context.
                    // SINGLE_TOP hands the intent to an existing top ThemeLoaderActivity instead
                    // of stacking another one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // The notification's id is also the request code, so each notification has its
                    // own PendingIntent with its own card. FLAG_ONE_SHOT lets it fire only once.
                    int id = RandomUtils.getRandom(Integer.MAX_VALUE);
                    PendingIntent pendingIntent = PendingIntent.getActivity(QPApp.getApp(), id,
                            intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                    // On Android O and later, a notification posted to a channel that does not
                    // exist is not shown, so the channel is ensured first.
                    NotificationHelper.createNotificationChannel();

                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(QPApp.getApp(),
                            NotificationHelper.CH_ID_API)
                            .setAutoCancel(true)
                            .setContentTitle(QPApp.getApp().getResources().getString(R.string.app_name))
                            .setContentText(pushReceivedCard.getFirstName() + " " + pushReceivedCard.getLastName() + getString(R.string.card_received))
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentIntent(pendingIntent)
                            .setOngoing(false);

                    notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(pushReceivedCard.getFirstName() + " " + pushReceivedCard.getLastName() + getString(R.string.card_received)));
                    notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

                    // Waits 200 ms, then vibrates 500 ms. From Android O on, sound, vibration and
                    // importance come from the channel, so these builder settings matter only on
                    // older versions.
                    long[] pattern = {200,500};
                    notificationBuilder.setVibrate(pattern);

                    notificationBuilder.setPriority(Notification.PRIORITY_LOW);
                    final Notification notification = notificationBuilder.build();
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;

                    if (notificationManager != null) {
                        notificationManager.notify(id, notification);
                    }

                }
            }
        });
    }
}
