/*
 * Stateless static helpers for screen size, connectivity, unit conversion, keyboard hiding and
 * email checks, each reading from the Context or Window passed in.
 */
package me.brivira.sendeeapp.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

public class Util {

    /**
     * Usable display size in pixels: [0] width, [1] height.
     */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return new int[]{displayMetrics.widthPixels, displayMetrics.heightPixels};
    }

    /**
     * True when a network is connected. It does not tell whether the server can be reached.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated like having no active network, so the result is
        // false instead of an exception.
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static float convertPixelsToSp(float px, Context context) {
        // scaledDensity includes the user's font scale, e.g. 30 px at a scaledDensity of 3 gives
        // 10 sp.
        return px / context.getResources().getDisplayMetrics().scaledDensity;
    }

    public static void hideKeyboard(Window window) {
        InputMethodManager imm = (InputMethodManager) window.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The decor view's token names the window, so the caller needs no focused view.
        imm.hideSoftInputFromWindow(window.getDecorView().getWindowToken(), 0);
    }

    public static boolean isValidEmail(CharSequence email) {
        // Null or empty input returns false before the pattern runs; otherwise the whole text must
        // match EMAIL_ADDRESS.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
