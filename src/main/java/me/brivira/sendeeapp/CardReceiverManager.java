package me.brivira.sendeeapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * Registers the receivers of the in-app "card_received" broadcast and counts them, so a pushed
 * card goes to an open screen instead of a notification.
 */
public class CardReceiverManager {

    private static int registeredReceiversCount = 0;

    public static void registerReceiver(Context context, BroadcastReceiver receiver) {
        context.registerReceiver(receiver, new IntentFilter("card_received"));
        registeredReceiversCount++;
    }

    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        context.unregisterReceiver(receiver);
        registeredReceiversCount--;
    }

    public static int getRegisteredReceiversCount() {
        return registeredReceiversCount;
    }
}
