/*
 * Gives every caller the same private preferences file, opened by a fixed name. Writes made
 * through getEditor are stored only once the caller commits or applies them.
 */
package me.brivira.sendeeapp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one SharedPreferences file. Keys are the PreferenceKey names or plain strings.
 */
public class PreferencesManager {

    private static final String PREFERENCES_NAME = "preferences";

    /**
     * The stored key is the constant's toString(), so renaming a constant orphans the value kept
     * under its old name.
     */
    public enum PreferenceKey {
        FIRST_START,
        CURRENT_USER_ID,
        CARD_INFO,
        CARD_SENT,
        PHOTO_ALERT_TIME
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor getEditor(Context context) {
        return getPreferences(context).edit();
    }
}
