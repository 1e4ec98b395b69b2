// Stand-in for Firebase Cloud Messaging's client (com.google.firebase.messaging): the served SDK
// needs Google Play services and Google's push servers to deliver messages.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The service that receives pushes; whoever plays FCM calls onMessageReceived directly. */
public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
