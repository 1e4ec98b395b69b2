/*
 * Copies each top-level entry of the app's assets into a per-theme folder on a background thread,
 * then reports success to an optional listener. A static map holds each loader from onPreExecute
 * to onPostExecute, keyed by themeId and subThemeName joined with an underscore. So getInstance
 * returns the running loader for a key, and start skips execute while one is registered.
 * removeLoaderListener drops a running loader's callback without stopping the copy.
 */
package me.brivira.sendeeapp.themes;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import me.brivira.sendeeapp.FolderManager;

public class ThemeLoader extends AsyncTask<Void, Void, Boolean> {

    /**
     * An entry exists only while that key's task runs, so the map doubles as the running flag.
     */
    private static HashMap<String, ThemeLoader> loaders = new HashMap<>();

    private Context context;
    private long themeId;
    private String subThemeName;
    private ThemeLoaderListener themeLoaderListener;

    public static ThemeLoader getInstance(Context context, long themeId, String subThemeName) {
        ThemeLoader themeLoader;
        if (loaders.containsKey(themeId + "_" + subThemeName)) {
            themeLoader = loaders.get(themeId + "_" + subThemeName);
        } else {
            themeLoader = new ThemeLoader(context, themeId, subThemeName);
        }
        return themeLoader;
    }

    private ThemeLoader(Context context, long themeId, String subThemeName) {
        this.context = context;
        this.themeId = themeId;
        this.subThemeName = subThemeName;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // execute calls this on the main thread before doInBackground, so the key is marked
        // running before copying starts.
        loaders.put(themeId + "_" + subThemeName, this);
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        return copyAssets(context);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // Freeing the key before the callback lets the listener start a new load for the same
        // theme.
        loaders.remove(themeId + "_" + subThemeName);
        if (themeLoaderListener != null) {
            themeLoaderListener.onThemeLoadingFinished(themeId, result);
        }
    }

    public void start() {
        // A second instance made for a key that is already running never copies.
        if (!isRunning(themeId, subThemeName)) {
            execute();
        }
    }

    public ThemeLoader setThemeLoaderListener(ThemeLoaderListener themeLoaderListener) {
        this.themeLoaderListener = themeLoaderListener;
        return this;
    }

    public static void removeLoaderListener(long themeId, String subThemeName) {
        if (loaders.containsKey(themeId + "_" + subThemeName)) {
            loaders.get(themeId + "_" + subThemeName).themeLoaderListener = null;
        }
    }

    public static boolean isRunning(long themeId, String subThemeName) {
        return loaders.containsKey(themeId + "_" + subThemeName);
    }

    /**
     * Fails when the asset list cannot be read, the theme folder cannot be made or a file fails
     * while being written. An entry that cannot be opened or given a file (an asset folder) is
     * skipped.
     */
    private boolean copyAssets(Context context) {
        AssetManager assetManager = context.getAssets();
        String[] files = new String[0];
        try {
            files = assetManager.list("");
        } catch (IOException e) {
            Log.e("tag", "Failed to get asset file list.", e);
            return false;
        }

        // The folder result seeds the return value, yet the loop still runs if the folder could
        // not be made.
        boolean copied = createExternalDirectory(FolderManager.getThemeFolderPath(context, themeId, subThemeName));
        for (String filename : files) {
            InputStream in = null;
            OutputStream out = null;
            try {
                in = assetManager.open(filename);
                File outFile = new File(FolderManager.getThemeFolderPath(context, themeId, subThemeName), filename);
                out = new FileOutputStream(outFile);
                copyFile(in, out);
                in.close();
                out.flush();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
                // out is still null when the asset could not be opened or its file could not be
                // created, which leaves copied unchanged; a failure after the output opened makes
                // the whole load fail, while later entries are still copied.
                copied &= out == null;
            }
        }
        return copied;
    }

    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        // read returns -1 at end of stream, and writing only the bytes read keeps the last chunk
        // exact, so 2500 bytes go out as 1024, 1024 and 452.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    private boolean createExternalDirectory(String externalDirectory) {
        boolean result = true;
        File folder = new File(externalDirectory);
        boolean success = true;
        // An existing path counts as success without creating anything.
        if (!folder.exists()) {
            success = folder.mkdirs();
        }
        if (success) {
            result = true;
        } else {
            result = false;

        }
        return result;
    }

    public interface ThemeLoaderListener {
        public void onThemeLoadingFinished(long themeId, Boolean isSuccess);
    }
}
