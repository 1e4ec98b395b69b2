/*
 * Logs each refresh of the Firebase messaging token after the base handling; the token itself is
 * neither logged nor stored here.
 */
package me.brivira.sendeeapp.firebase;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

public class FCMTokenService extends FirebaseMessagingService{

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Log.d("QuickPass", "Refreshed token");
    }
}
