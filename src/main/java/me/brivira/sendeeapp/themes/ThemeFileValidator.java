/*
 * Checks on a background thread that a theme folder exists and holds every file named in files,
 * then reports true or false to an optional listener on the main thread. A static map keyed by
 * theme id holds the validators that are running. onPreExecute adds the task and onPostExecute
 * removes it, so getInstance returns the running task for that id and start does nothing while one
 * runs. Get an instance with getInstance, set the listener, then call start.
 */
package me.brivira.sendeeapp.themes;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.util.HashMap;

import me.brivira.sendeeapp.FolderManager;

public class ThemeFileValidator extends AsyncTask<Void, Void, Boolean> {

    /**
     * Thrown by validate when the theme folder is absent. getMessage stays null because no message
     * is passed on; only toString names the id.
     */
    public static class ThemeNotExistsException extends Exception {

        private long themeId;

        public ThemeNotExistsException(long themeId) {
            this.themeId = themeId;
        }

        @Override
        public String toString() {
            return "Theme not exists: " + themeId;
        }
    }

    /**
     * Thrown for the first listed file that is not found, carrying its name in toString.
     */
    public static class FileNotExistsException extends Exception {

        private String themeFileName;

        public FileNotExistsException(String themeFileName) {
            this.themeFileName = themeFileName;
        }

        @Override
        public String toString() {
            return "File not exists: " + themeFileName;
        }
    }

    /**
     * Every theme folder must contain all of these names. Their order decides which missing file
     * validate reports first.
     */
    public static final String[] files = new String[]{
            "style_describer.txt", "ic_menu.png", "ic_close.png", "ic_close_light.png", "ic_settings.png", "qr_background.png",
            "ic_sent.png", "ic_received.png", "ic_sent_received.png", "ic_back.png", "qr_frame.png", "my_cards_divider.png",
            "via_email.png", "ic_note.png", "card_selector_1.png", "card_selector_2.png", "card_selector_3.png",
            "card_unselected.png", "card_selected_text.png", "ic_modal.png", "ic_modal_top.png", "ic_modal_bottom.png",
            "card_selected_text_free.png", "card_selector_free.png", "ic_mail_quick_selected.png", "ic_mail_quick_unselected.png",
            "ic_phone_quick_selected.png", "ic_phone_quick_unselected.png", "ic_address.png", "ic_flicker.png", "ic_google.png",
            "ic_mail.png", "ic_phone.png", "ic_skype.png", "ic_snapchat.png", "ic_vimeo.png", "ic_youtube.png", "ic_tumblr.png",
            "manage_text.png", "arrived_text.png", "card_selected_text_reply_free.png", "send_completed.png", "ic_drawer_face.png",
            "ic_drawer_insta.png", "ic_drawer_more.png", "ic_drawer_youtube.png", "ic_later.png", "ic_save.png", "ic_saved.png",
            "card_unselected_reply.png", "ic_individual.png", "ic_facetime.png", "ic_back_with_bg.png", "ic_behance.png",
            "ic_card_a.png", "ic_card_b.png", "ic_card_c.png", "ic_close_with_bg.png", "ic_face.png", "ic_insta.png",
            "ic_linkedin.png", "ic_pinterest.png", "ic_twitter.png"
    };

    /**
     * Called on the main thread with true only when the folder and every listed file exist.
     */
    public interface ThemeValidatorListener {
        void onThemeValidatingFinished(boolean isThemeValid);
    }

    /**
     * Keyed by theme id alone, so two sub-themes of the same theme share one slot.
     */
    private static HashMap<Long, ThemeFileValidator> themeFileValidators = new HashMap<>();

    private Context context;
    private ThemeValidatorListener themeValidatorListener;
    private long themeId;
    private String subThemeName;

    /**
     * When a validator for this id is running, getInstance returns it and ignores subThemeName,
     * even if that validator checks another sub-theme. Otherwise it returns a new, unregistered
     * instance.
     */
    public static ThemeFileValidator getInstance(Context context, long themeId, String subThemeName) {
        if (themeFileValidators.containsKey(themeId)) {
            return themeFileValidators.get(themeId);
        }
        return new ThemeFileValidator(context, themeId, subThemeName);
    }

    private ThemeFileValidator(Context context, long themeId, String subThemeName) {
        this.context = context;
        this.themeId = themeId;
        this.subThemeName = subThemeName;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Registering here, before the background work, lets isRunning and getInstance see this
        // task for its whole run.
        themeFileValidators.put(themeId, this);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            validate(context, themeId, subThemeName);
        } catch (Exception e) {
            // Every exception, including both custom ones, becomes false; the cause is not passed
            // on.
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);

        // The task is removed before the listener runs, so the listener can start a new validation
        // for the same id.
        themeFileValidators.remove(themeId);

        if (themeValidatorListener != null) {
            themeValidatorListener.onThemeValidatingFinished(success);
        }
    }

    public void start() {
        // Does nothing while any task for this id runs, so a second fresh instance created earlier
        // never executes or notifies its listener. An AsyncTask runs only once, and execute on a
        // finished instance throws IllegalStateException; get a new instance after completion.
        if (!isRunning(themeId)) {
            execute();
        }
    }

    /**
     * Returns this so the call can be chained before start.
     */
    public ThemeFileValidator setThemeFileValidatorListener(ThemeValidatorListener themeFileValidatorListener) {
        this.themeValidatorListener = themeFileValidatorListener;

        return this;
    }

    /**
     * The running task still finishes and unregisters itself, but its result goes nowhere.
     */
    public static void removeValidatorListener(long themeId) {
        if (themeFileValidators.containsKey(themeId)) {
            themeFileValidators.get(themeId).themeValidatorListener = null;
        }
    }

    /**
     * True only between a task's onPreExecute and its onPostExecute.
     */
    public static boolean isRunning(long themeId) {
        return themeFileValidators.containsKey(themeId);
    }

    /**
     * Stops at the first missing entry. If ic_close.png is absent, the loop checks
     * style_describer.txt and ic_menu.png and then throws FileNotExistsException for ic_close.png.
     */
    private void validate(Context context, long themeId, String subThemeName) throws ThemeNotExistsException, FileNotExistsException {
        String themeDirectoryPath = FolderManager.getThemeFolderPath(context, themeId, subThemeName);

        File themeDirectory = new File(themeDirectoryPath);

        if (!themeDirectory.exists()) {
            throw new ThemeNotExistsException(themeId);
        }

        for (int i = 0; i < files.length; i++) {
            // Logs each name at info level under a fixed tag before checking it.
            Log.i("IZEEE", files[i]);
            File file = new File(themeDirectory, files[i]);
            if (!file.exists()) {
                throw new FileNotExistsException(files[i]);
            }
        }

    }
}
