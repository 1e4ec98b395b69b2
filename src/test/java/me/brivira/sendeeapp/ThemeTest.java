/*
 * Checks theme handling end to end against the stub server: choosing an owned theme, browsing the
 * store, and the start-up loader falling back to the bundled theme. Selector and store tests wait
 * with shownList until the server's list is shown and its first row is bound, then act on rows
 * through row() and title(). The outcome is checked on the current user's selection, on the files
 * in FolderManager's theme folder and on QPApp's theme describer colours. Start-up tests prepare
 * the disk first (a damaged theme folder, a file blocking the folder, an edited style file) and
 * then run ThemeLoaderActivity or initTheme.
 */
package me.brivira.sendeeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import me.brivira.sendeeapp.activity.MainActivity;
import me.brivira.sendeeapp.activity.SecondSplashActivity;
import me.brivira.sendeeapp.activity.SettingsActivity;
import me.brivira.sendeeapp.activity.ThemeDetailsActivity;
import me.brivira.sendeeapp.activity.ThemeListActivity;
import me.brivira.sendeeapp.activity.ThemeLoaderActivity;
import me.brivira.sendeeapp.activity.ThemeSelectorActivity;
import me.brivira.sendeeapp.adapter.viewholder.ThemeSelectorHolder;
import me.brivira.sendeeapp.model.Theme;
import me.brivira.sendeeapp.model.User;
import me.brivira.sendeeapp.themes.ThemeFileValidator;

/**
 * Themes (issue 9): the selector lists the owned themes and applies a chosen one, the store lists
 * the catalogue and opens a theme's details, and the start falls back to the bundled theme.
 */
public class ThemeTest extends AppTest {

    /**
     * Shared account signed up by most tests; the start-up tests that edit files work without one.
     */
    private static final String EMAIL = "ann@example.org";

    @Test
    public void selectorListsOwnedThemesAndAppliesTheChosenOne() {
        signUp(EMAIL, "secret-1");
        // The settings screen is launched first and left open, so the end of the test can check
        // that it was repainted with the new theme's background.
        SettingsActivity settings = launch(SettingsActivity.class);
        ThemeSelectorActivity selector = launch(ThemeSelectorActivity.class);
        RecyclerView list = shownList(selector);

        // the default theme first, then the catalogue's bought theme; the one not bought (SAND) is
        // not the user's, since the store's billing holds no purchase of it either
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("DEFAULT DESIGN", title(list, 0));
        assertEquals("OCEAN", title(list, 1));
        assertEquals(1, QPApp.getApp().getCurrentUser().getOwnedThemes().size());
        assertTrue(server.account(EMAIL).purchasedThemes.isEmpty());
        // The default theme's dark switch starts checked; the test later shows that choosing
        // another theme unchecks it.
        assertTrue(row(list, 0).swDark.isChecked());

        // Row 1 is theme id 1; its light switch selects that theme with the light sub-theme, which
        // then has to be downloaded.
        row(list, 1).swLight.performClick();

        waitFor("the theme applied", () -> QPApp.getApp().getCurrentUser().getSelectedTheme().getThemeId() == 1);
        assertEquals("light", QPApp.getApp().getCurrentUser().getSelectedSubThemeName());
        File folder = new File(FolderManager.getThemeFolderPath(selector, 1, "light"));
        // Every file that ThemeFileValidator.files names must now exist in the theme's light
        // folder.
        for (String name : ThemeFileValidator.files) {
            assertTrue(name, new File(folder, name).isFile());
        }
        // The describer holds the colours as ints parsed from the downloaded style file, so they
        // are compared through Color.parseColor.
        assertEquals(Color.parseColor("#1B4570"), QPApp.getApp().getThemeDescriber().color_background);
        assertEquals(Color.parseColor("#F2C57C"), QPApp.getApp().getThemeDescriber().color_primary_1);
        assertFalse(row(list, 0).swDark.isChecked());
        assertEquals(View.GONE, selector.findViewById(R.id.progressbarContainer).getVisibility());
        // ReloadUIEvent repainted the screens that are open
        assertEquals(Color.parseColor("#1B4570"),
                ((ColorDrawable) settings.findViewById(R.id.fragment).getBackground()).getColor());
    }

    @Test
    public void failedDownloadKeepsThePreviousTheme() throws Exception {
        signUp(EMAIL, "secret-1");
        ThemeSelectorActivity selector = launch(ThemeSelectorActivity.class);
        RecyclerView list = shownList(selector);
        // With the server stopped, the download started by the click cannot succeed.
        server.stop();

        row(list, 1).swDark.performClick();

        waitFor("the message", () -> selector.getString(R.string.theme_downloading_theme).equals(snackbarText(selector)));
        // The selection stays at theme 0 with its dark sub-theme, and the switches on lines that
        // follow return to match it.
        assertEquals(0, QPApp.getApp().getCurrentUser().getSelectedTheme().getThemeId());
        assertEquals("dark", QPApp.getApp().getCurrentUser().getSelectedSubThemeName());
        assertTrue(row(list, 0).swDark.isChecked());
        assertFalse(row(list, 1).swDark.isChecked());
        assertEquals(View.GONE, selector.findViewById(R.id.progressbarContainer).getVisibility());
    }

    @Test
    public void storeListsTheCatalogueAndOpensAThemesDetails() {
        signUp(EMAIL, "secret-1");
        ThemeListActivity store = launch(ThemeListActivity.class);
        RecyclerView list = shownList(store);

        // The store shows three catalogue rows, where the selector shows only the two the user can
        // use.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(View.GONE, store.findViewById(R.id.store_tmp_text).getVisibility());
        // Store rows are read through itemView, because row() casts to the selector's holder type.
        View ocean = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("OCEAN", ((TextView) ocean.findViewById(R.id.tvTitle)).getText().toString());

        ocean.performClick();

        // The tapped theme reaches the details screen as the serializable extra "theme".
        Activity details = follow(ThemeDetailsActivity.class);
        assertEquals("OCEAN", ((TextView) details.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(1, ((Theme) details.getIntent().getSerializableExtra("theme")).getThemeId());
        RecyclerView screenshots = details.findViewById(R.id.list);
        assertEquals(2, screenshots.getAdapter().getItemCount());
        ImageView image = details.findViewById(R.id.ivImg);
        // The picture is loaded asynchronously, so the drawable is awaited rather than asserted.
        waitFor("the theme's picture", () -> image.getDrawable() != null);
    }

    @Test
    public void startFallsBackToTheBundledThemeWhenTheStoredThemeIsInvalid() {
        User user = signUp(EMAIL, "secret-1");
        ThemeSelectorActivity selector = launch(ThemeSelectorActivity.class);
        row(shownList(selector), 1).swLight.performClick();
        waitFor("the theme applied", () -> user.getSelectedTheme().getThemeId() == 1);
        File folder = new File(FolderManager.getThemeFolderPath(selector, 1, "light"));
        // Removing one required file makes the stored theme fail validation on the next start,
        // which is what triggers the fallback.
        assertTrue(new File(folder, "ic_back.png").delete());

        // An ACTION_MAIN intent launches the loader the way the launcher starts the app.
        ThemeLoaderActivity loader = launch(ThemeLoaderActivity.class, new Intent(Intent.ACTION_MAIN)
                .setClass(RuntimeEnvironment.getApplication(), ThemeLoaderActivity.class));
        // The loader only proceeds once the permissions it asked for are granted.
        grantRequestedPermissions(loader);

        // Either MainActivity or SecondSplashActivity counts as the start having finished.
        waitFor("the start to hand on", () -> {
            Intent next = nextStarted();
            return next != null && (next.getComponent().getClassName().equals(MainActivity.class.getName())
                    || next.getComponent().getClassName().equals(SecondSplashActivity.class.getName()));
        });
        File bundled = new File(FolderManager.getThemeFolderPath(loader, 1, "light"));
        for (String name : ThemeFileValidator.files) {
            assertTrue(name, new File(bundled, name).isFile());
        }
        // #1E2330 is the background in the bundled style file, the same value the last test reads
        // from the assets.
        assertEquals("#1E2330", QPApp.getApp().getThemeDescriber().background);
    }

    @Test
    public void aStartThatCannotWriteTheBundledThemeOffersToTryAgain() throws Exception {
        File theme = new File(FolderManager.getThemeFolderPath(RuntimeEnvironment.getApplication(), 0, null));
        theme.getParentFile().mkdirs();
        assertTrue(theme.createNewFile()); // a file where the theme's folder goes: nothing can be written there

        ThemeLoaderActivity loader = launch(ThemeLoaderActivity.class);
        grantRequestedPermissions(loader);

        // A one-element array lets the lambda record the intent it saw, since a lambda cannot
        // assign a local variable.
        Intent[] next = new Intent[1];
        // The wait ends on a dialog or on a started activity; assertNull then shows that the
        // dialog came without any activity being started.
        waitFor("the start's answer", () -> ShadowDialog.getLatestDialog() != null || (next[0] = nextStarted()) != null);
        assertNull(next[0]);
        assertEquals(loader.getString(R.string.download_theme_error),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void aColourTheStyleFileLeavesOutKeepsItsDefaultAndTheRestAreRead() throws Exception {
        File folder = new File(FolderManager.getThemeFolderPath(RuntimeEnvironment.getApplication(), 0, "dark"));
        folder.mkdirs();
        // The bundled style file from the assets is copied into the theme's dark folder with a
        // single key removed.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("style_describer.txt")) {
            JSONObject style = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            style.remove("text_inv_2");
            Files.writeString(new File(folder, "style_describer.txt").toPath(), style.toString());
        }

        QPApp.getApp().initTheme();
        // The missing key leaves text_inv_2 at its default of white, while the background is still
        // read from the file.
        assertEquals(Color.WHITE, QPApp.getApp().getThemeDescriber().color_text_inv_2);
        assertEquals(Color.parseColor("#1E2330"), QPApp.getApp().getThemeDescriber().color_background);
    }

    /** The theme screen's list once the server's themes have arrived and the spinner is gone. */
    private RecyclerView shownList(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.list);
        // The loop needs three things: items present, the spinner hidden, and row 0 bound. The
        // last means row() finds a holder for the first row.
        waitFor("the list", () -> list.getAdapter().getItemCount() > 0
                && screen.findViewById(R.id.progressbarContainer).getVisibility() == View.GONE
                && list.findViewHolderForAdapterPosition(0) != null);
        return list;
    }

    private static ThemeSelectorHolder row(RecyclerView list, int position) {
        // The cast holds only for selector lists, whose rows use ThemeSelectorHolder.
        return (ThemeSelectorHolder) list.findViewHolderForAdapterPosition(position);
    }

    private static String title(RecyclerView list, int position) {
        return ((TextView) row(list, position).itemView.findViewById(R.id.tvTitle)).getText().toString();
    }
}
