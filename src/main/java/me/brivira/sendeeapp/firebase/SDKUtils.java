/*
 * Static checks of the device's API level, each true when Build.VERSION.SDK_INT is at or above the
 * named release; callers guard version-specific APIs with them.
 */
package me.brivira.sendeeapp.firebase;

public class SDKUtils {

    public static boolean minHoneycomb() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * NotificationChannel exists only from API 26, so NotificationHelper creates channels only
     * when this returns true.
     */
    public static boolean minOreo() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O;
    }

    public static boolean minNougat() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N;
    }

    public static boolean minMarshmallow() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M;
    }

    public static boolean minLollipop() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean minKitkat() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT;
    }

    public static boolean minJellyBean() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN;
    }
}
