package me.brivira.sendeeapp;

import android.content.Context;

import java.io.File;

/**
 * Folders in the app's private storage. The paths are only built here; callers create them.
 */
public class FolderManager {

    /**
     * themes/<themeId>/<subThemeName>, or the theme's own folder themes/<themeId> when
     * subThemeName is null. A downloaded theme is unzipped there and holds one folder per
     * sub-theme.
     */
    public static String getThemeFolderPath(Context context, long themeId, String subThemeName) {
        File folder = new File(new File(context.getFilesDir(), "themes"), String.valueOf(themeId));
        if (subThemeName != null) {
            folder = new File(folder, subThemeName);
        }
        return folder.getAbsolutePath();
    }

    public static String getTempFolderPath(Context context) {
        return new File(context.getFilesDir(), "temp").getAbsolutePath();
    }
}
