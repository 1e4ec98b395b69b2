/*
 * Drives the settings screen and the screens its rows open against the in-process stub server,
 * checking both what the server stores and what the app keeps for the current user. Each test
 * signs up first, then reaches a screen through openFromSettings, which taps a row on a freshly
 * launched SettingsActivity and follows the activity that the tap started. Server state is read
 * through server.account(...) and app state through QPApp's current user. Replies arrive
 * asynchronously, so results are awaited with waitFor rather than asserted at once. fillPasswords
 * and logIn type into a screen's fields and press its button.
 */
package me.brivira.sendeeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import me.brivira.sendeeapp.activity.AuthPagerActivity;
import me.brivira.sendeeapp.activity.ChangePasswordActivity;
import me.brivira.sendeeapp.activity.LogoutActivity;
import me.brivira.sendeeapp.activity.MainActivity;
import me.brivira.sendeeapp.activity.PreferencesActivity;
import me.brivira.sendeeapp.activity.SettingsActivity;
import me.brivira.sendeeapp.fragment.LoginFragment;
import me.brivira.sendeeapp.model.User;
import me.brivira.sendeeapp.network.request.SetSettings;
import me.brivira.sendeeapp.util.ShaUtil;
import stubs.server.StubServer;

/**
 * Settings (issue 8): the rows of the settings screen, preferences (splash, QR regeneration),
 * change password and log out, against the in-process server.
 */
public class SettingsTest extends AppTest {

    /**
     * Shared account for every test; PASSWORD is what signUp registers and what the
     * change-password test later replaces.
     */
    private static final String EMAIL = "ann@example.org";
    private static final String PASSWORD = "secret-1";

    @Test
    public void splashSwitchIsSavedOnTheServerAndTheStoredUser() {
        signUp(EMAIL, PASSWORD);
        Activity prefs = openFromSettings(R.id.tvPreferences, PreferencesActivity.class);
        View splash = prefs.findViewById(R.id.swCustomSplash);

        splash.setPressed(true);
        splash.performClick();

        // The server record and the stored user are awaited separately because each is updated on
        // its own; the hidden progress container afterwards shows the request has finished.
        waitFor("the setting on the server", () -> server.account(EMAIL).vipSplash);
        waitFor("the stored user", () -> QPApp.getApp().getCurrentUser().isSplashEnabled());
        assertEquals(View.GONE, prefs.findViewById(R.id.progressbarContainer).getVisibility());
    }

    @Test
    public void splashSwitchRefusedByTheServerLeavesTheStoredUser() throws Exception {
        User user = signUp(EMAIL, PASSWORD);
        Activity prefs = openFromSettings(R.id.tvPreferences, PreferencesActivity.class);
        // a server that has lost the session answers with a failure reply
        server.stop();
        server = new StubServer();
        server.start();
        // The replacement server may listen at a different base URL, so the property is reset
        // before the click sends any request.
        System.setProperty("sendee.server.url", server.baseUrl());
        View splash = prefs.findViewById(R.id.swCustomSplash);

        splash.setPressed(true);
        splash.performClick();

        // The hidden progress container marks the reply as handled; the user object from signUp
        // must still have splash off, so the refusal changed nothing locally.
        waitFor("the reply", () -> prefs.findViewById(R.id.progressbarContainer).getVisibility() == View.GONE);
        assertFalse(user.isSplashEnabled());
    }

    @Test
    public void regenerateQrGivesANewSecretAndInvalidatesTheStoredCode() {
        User user = signUp(EMAIL, PASSWORD);
        long oldSecret = user.getSecretNumber();
        // An 8x8 bitmap tagged with the user's current id and secret makes a stored code that
        // qrIsValid accepts, so the later assertFalse shows it was the regeneration that
        // invalidated it.
        user.setQRBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), user.getUserId(), oldSecret);
        assertTrue(user.qrIsValid());
        Activity prefs = openFromSettings(R.id.tvPreferences, PreferencesActivity.class);

        prefs.findViewById(R.id.btnRegeneration).performClick();

        // oldSecret is captured before the click, so the wait ends only once a different secret
        // has replaced it.
        waitFor("the new secret", () -> QPApp.getApp().getCurrentUser().getSecretNumber() != oldSecret);
        assertEquals(server.account(EMAIL).secretNumber, QPApp.getApp().getCurrentUser().getSecretNumber());
        assertFalse(QPApp.getApp().getCurrentUser().qrIsValid());
        // The label is the formatted string with 30 as its day count, matching the server's new
        // secret just checked.
        assertEquals(prefs.getString(R.string.regeneration_available_in_days, 30),
                ((TextView) prefs.findViewById(R.id.tvRegeneration)).getText().toString());
        // within the 30 days the screen offers no new code
        Activity again = openFromSettings(R.id.tvPreferences, PreferencesActivity.class);
        assertFalse(again.findViewById(R.id.btnRegeneration).isEnabled());
    }

    @Test
    public void changePasswordChecksTheFieldsAndTheCurrentPassword() {
        signUp(EMAIL, PASSWORD);
        // Baseline hash, used to show that the refused attempts leave the server's record
        // untouched.
        String oldHash = server.account(EMAIL).passwordHash;
        Activity screen = openFromSettings(R.id.tvChangePassword, ChangePasswordActivity.class);

        // new passwords that differ: a message, and nothing reaches the server
        fillPasswords(screen, PASSWORD, "new-pass-1", "new-pass-2");
        assertEquals(screen.getString(R.string.passwords_not_match), snackbarText(screen));
        assertEquals(View.GONE, screen.findViewById(R.id.progressbarContainer).getVisibility());
        // Waits for the snackbar to clear, so the next message that is read belongs to the next
        // attempt and not to this one.
        waitFor("the message to go", () -> snackbarText(screen) == null);
        assertEquals(oldHash, server.account(EMAIL).passwordHash);

        // a wrong current password: the server refuses, the screen says so and stays
        fillPasswords(screen, "not-my-password", "new-pass-1", "new-pass-1");
        waitFor("the refusal", () -> screen.getString(R.string.wrong_password).equals(snackbarText(screen)));
        assertFalse(screen.isFinishing());
        assertEquals(oldHash, server.account(EMAIL).passwordHash);
        waitFor("the message to go", () -> snackbarText(screen) == null);

        // the right one: the screen closes and only the new password logs in
        fillPasswords(screen, PASSWORD, "new-pass-1", "new-pass-1");
        waitFor("the screen to close", screen::isFinishing);
        // The server keeps the SHA-256 hash from ShaUtil.to256, so the expected value is computed
        // the same way from the new password.
        assertEquals(ShaUtil.to256("new-pass-1"), server.account(EMAIL).passwordHash);

        Activity login = launch(AuthPagerActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                AuthPagerActivity.class).putExtra("mode", 1));
        // The old password is tried first; it must get the wrong_password message before the new
        // one is accepted.
        logIn(login, EMAIL, PASSWORD);
        waitFor("the old password refused",
                () -> login.getString(R.string.wrong_password).equals(snackbarText(login)));
        logIn(login, EMAIL, "new-pass-1");
        // A successful log-in shows up as MainActivity being the next activity started.
        waitFor("the log-in", () -> {
            Intent next = nextStarted();
            return next != null && next.getComponent().getClassName().equals(MainActivity.class.getName());
        });
    }

    @Test
    public void logoutEndsOnTheLoginPageAndTheOldTokenIsRefused() {
        User user = signUp(EMAIL, PASSWORD);
        String token = user.getSessionToken();
        Activity logout = openFromSettings(R.id.tvLogout, LogoutActivity.class);

        // LogoutActivity does its work as soon as it opens, so the test only waits for it to
        // finish.
        waitFor("the log-out", logout::isFinishing);
        Intent next = nextStarted();
        assertEquals(AuthPagerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("mode", 0));
        assertNull(QPApp.getApp().getCurrentUser());
        // Besides clearing the in-memory user, log-out must remove the stored current-user id from
        // preferences.
        assertFalse(PreferencesManager.getPreferences(logout)
                .contains(PreferencesManager.PreferenceKey.CURRENT_USER_ID.toString()));
        assertFalse(server.isTokenValid(token));

        // a request still carrying the old token is refused, and the app answers with the log-in page
        SettingsActivity settings = launch(SettingsActivity.class);
        // The request is built from the logged-out user, so it still carries the invalidated
        // token; it asks to turn splash on, and the assertion on the server's record shows it was
        // not applied.
        new SetSettings(user, true, true).makeRequest(settings);
        // The refusal must send the app to AuthPagerActivity with the same mode extra of 1 that
        // log-out uses.
        waitFor("the refusal", () -> {
            Intent started = nextStarted();
            return started != null && started.getComponent().getClassName().equals(AuthPagerActivity.class.getName())
                    && started.getIntExtra("mode", 0) == 1;
        });
        assertFalse(server.account(EMAIL).vipSplash);
        assertNull(QPApp.getApp().getCurrentUser());
    }

    /** Opens the settings screen and taps one of its rows; returns the screen that the row opened. */
    private <T extends Activity> T openFromSettings(int row, Class<T> type) {
        // A new SettingsActivity is launched on each call, so a second call, as in the QR test,
        // opens a new screen that reads the current state.
        SettingsActivity settings = launch(SettingsActivity.class);
        settings.findViewById(row).performClick();
        return follow(type);
    }

    private void fillPasswords(Activity screen, String current, String password, String again) {
        ((TextView) screen.findViewById(R.id.etCurrentPassword)).setText(current);
        ((TextView) screen.findViewById(R.id.etPassword)).setText(password);
        ((TextView) screen.findViewById(R.id.etPasswordAgain)).setText(again);
        screen.findViewById(R.id.btnChangePassword).performClick();
        // Runs pending main-thread work, so a message shown locally, such as the mismatch, is
        // visible as soon as this returns.
        idle();
    }

    private void logIn(Activity auth, String email, String password) {
        View page = null;
        // Looks through the pager's fragments and keeps the view of the last LoginFragment found;
        // page stays null when there is none.
        for (Fragment fragment : ((FragmentActivity) auth).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof LoginFragment) {
                page = fragment.getView();
            }
        }
        ((TextView) page.findViewById(R.id.etCurrentPassword)).setText(email);
        ((TextView) page.findViewById(R.id.etPassword)).setText(password);
        // Sends the log-in without waiting; callers await its result themselves.
        page.findViewById(R.id.btnLogin).performClick();
    }
}
