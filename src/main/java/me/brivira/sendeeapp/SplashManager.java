package me.brivira.sendeeapp;

import android.app.Activity;
import android.content.Intent;

import me.brivira.sendeeapp.activity.MainActivity;
import me.brivira.sendeeapp.activity.SecondSplashActivity;
import me.brivira.sendeeapp.model.User;

/**
 * Leaves the start or sign-in screen for the second splash or, when there is none, the main
 * screen.
 */
public class SplashManager {

    /**
     * The splash shows when the user has turned it on or has a VIP splash. "registration" is
     * handed on, so the main screen knows the user has just signed up. The calling activity is
     * finished.
     */
    public static void startSecondSplashIfNeed(Activity activity, boolean registration) {
        User user = QPApp.getApp().getCurrentUser();
        Intent intent;
        if (user != null && (user.isSplashEnabled() || user.hasVipSplash())) {
            intent = new Intent(activity, SecondSplashActivity.class);
        } else {
            intent = new Intent(activity, MainActivity.class);
        }
        intent.putExtra("registration", registration);
        activity.startActivity(intent);
        activity.finish();
    }
}
