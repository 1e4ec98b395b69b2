/*
 * Plays a short one-shot vibration, picking the API call by platform level.
 */
package me.brivira.sendeeapp.util;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class VibraUtil {

    private static final long SHORT_VIBRATION_MS = 50;

    public static void vibrateShort(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null) {
            // Without a vibrator service there is nothing to do.
            return;
        }
        // VibrationEffect exists only from API 26; older versions take just the duration through
        // vibrate(long).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(SHORT_VIBRATION_MS, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(SHORT_VIBRATION_MS);
        }
    }
}
