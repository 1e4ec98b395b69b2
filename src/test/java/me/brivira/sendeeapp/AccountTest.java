/*
 * Robolectric tests of the launcher, the sign-up and log-in pages, and the forgotten-password
 * screen, built on AppTest's server, launch and looper helpers. Most tests first create accounts
 * with signUp, then clear the current user and the preferences so that the app starts logged out.
 * Each test fills the page's fields, clicks, and polls the main looper with waitFor until a reply
 * shows up as a snackbar or a started screen. It then checks the server's accounts, the stored
 * user, the CURRENT_USER_ID preference and the next intent. Intents the app starts are queued, so
 * each one is read once through nextStarted.
 */
package me.brivira.sendeeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import io.realm.Realm;
import me.brivira.sendeeapp.activity.AuthPagerActivity;
import me.brivira.sendeeapp.activity.ForgottenPassActivity;
import me.brivira.sendeeapp.activity.MainActivity;
import me.brivira.sendeeapp.activity.SecondSplashActivity;
import me.brivira.sendeeapp.activity.ThemeLoaderActivity;
import me.brivira.sendeeapp.fragment.LoginFragment;
import me.brivira.sendeeapp.fragment.RegistrationFragment;
import me.brivira.sendeeapp.model.User;
import me.brivira.sendeeapp.util.ShaUtil;
import stubs.server.StubServer;

/**
 * The start and the account jobs: sign up, log in and the forgotten password, through the app's
 * own screens against the stand-in server.
 */
public class AccountTest extends AppTest {

    @Test
    public void firstStartCopiesThemeAndOpensSignUpThenLaterStartsOpenLogIn() {
        Intent next = start();
        assertEquals(AuthPagerActivity.class.getName(), next.getComponent().getClassName());
        // Mode 0 is the sign-up page, as the pager's current item of 0 and the shown
        // RegistrationFragment confirm below.
        assertEquals(0, next.getIntExtra("mode", -1));
        // the bundled theme was copied into the theme folder and its colours read
        assertTrue(new File(FolderManager.getThemeFolderPath(RuntimeEnvironment.getApplication(), 0, "dark"),
                "style_describer.txt").isFile());
        // The background value is read back from the describer file that was just copied, which
        // shows the theme was parsed and not only copied.
        assertEquals("#1E2330", QPApp.getApp().getThemeDescriber().background);
        AuthPagerActivity auth = launch(AuthPagerActivity.class, next);
        assertEquals(0, ((ViewPager) auth.findViewById(R.id.pager)).getCurrentItem());
        assertTrue(page(auth, RegistrationFragment.class).getView().isShown());

        // the theme is valid now, and the first start is over: the log-in page opens
        next = start();
        assertEquals(AuthPagerActivity.class.getName(), next.getComponent().getClassName());
        // The second run of the launcher, with the theme already in place, asks for mode 1, the
        // log-in page.
        assertEquals(1, next.getIntExtra("mode", -1));
    }

    @Test
    public void startWithStoredUserAsksForSplashAndHandsOnToSplashManager() {
        User user = signUp("ann@example.com", "secret1");
        // Changing a Realm object must happen inside a write transaction.
        Realm.getDefaultInstance().executeTransaction(realm -> user.setSplashEnabled(true));
        QPApp.getApp().setUser(null); // a new process: the user comes from Realm and the preference

        Intent next = start();
        assertEquals(SecondSplashActivity.class.getName(), next.getComponent().getClassName());
        // The default here is true, so a false result proves the extra was set to false.
        assertFalse(next.getBooleanExtra("registration", true));
    }

    @Test
    public void signUpCreatesAndStoresUserThenOpensMain() {
        AuthPagerActivity auth = authPage(0);
        Fragment page = page(auth, RegistrationFragment.class);
        fill(page, "bob@example.com", "secret1", "secret1");
        // On the registration page, the submit button carries the id btnChangePassword.
        View button = page.getView().findViewById(R.id.btnChangePassword);
        assertTrue(button.isEnabled());
        button.performClick();
        // The server's reply is handled on the main looper, so this polls until the app starts its
        // next screen.
        Intent next = waitForNextScreen();

        StubServer.Account account = server.account("bob@example.com");
        assertNotNull(account);
        // The server account's stored hash must equal ShaUtil.to256 of the typed password.
        assertEquals(ShaUtil.to256("secret1"), account.passwordHash);
        assertNotNull(account.pushId);
        User user = QPApp.getApp().getCurrentUser();
        assertEquals(account.userId, user.getUserId());
        assertTrue(server.isTokenValid(user.getSessionToken()));
        // The default of -1 tells a missing preference apart from any real id.
        assertEquals(account.userId, PreferencesManager.getPreferences(auth)
                .getLong(PreferencesManager.PreferenceKey.CURRENT_USER_ID.toString(), -1));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The default is false, so true proves sign-up marks the next screen as a registration.
        assertTrue(next.getBooleanExtra("registration", false));
        assertTrue(auth.isFinishing());
    }

    @Test
    public void signUpMistakesShowMessagesAndStoreNothing() {
        signUp("dora@example.com", "secret1");
        QPApp.getApp().setUser(null);
        // With the current user and the preferences cleared, the auth page behaves as if no one is
        // logged in. The existing account stays on the server for the duplicate-address case.
        PreferencesManager.getEditor(RuntimeEnvironment.getApplication()).clear().commit();
        AuthPagerActivity auth = authPage(0);
        Fragment page = page(auth, RegistrationFragment.class);

        // mismatched passwords: the page's own check, nothing sent
        fill(page, "carl@example.com", "secret1", "secret2");
        page.getView().findViewById(R.id.btnChangePassword).performClick();
        waitFor("message", () -> snackbar(auth) != null);
        assertEquals(auth.getString(R.string.passwords_not_match), snackbar(auth));
        // Any request sent by mistake gets time to arrive; without the pause, assertNull could
        // pass only because the request had not yet reached the server.
        settle();
        assertNull(server.account("carl@example.com"));

        // an e-mail that already exists: the server refuses, the page says so
        fill(page, "dora@example.com", "other12", "other12");
        page.getView().findViewById(R.id.btnChangePassword).performClick();
        // The exact text is compared, because the mismatch message from the first attempt may
        // still be showing.
        waitFor("message", () -> auth.getString(R.string.email_exists).equals(snackbar(auth)));
        assertEquals(View.GONE, page.getView().findViewById(R.id.progressbarContainer).getVisibility());
        // The refused sign-up left the existing account's password hash unchanged.
        assertEquals(ShaUtil.to256("secret1"), server.account("dora@example.com").passwordHash);
        assertNull(QPApp.getApp().getCurrentUser());
        assertNull(nextStarted());
    }

    /**
     * The shadow replaces FirebaseMessaging.getToken for this test only.
     */
    @Test
    @Config(shadows = AccountTest.Offline.class)
    public void signUpAndLogInWithoutAMessagingTokenShowTheError() {
        AuthPagerActivity auth = authPage(0);
        Fragment page = page(auth, RegistrationFragment.class);
        fill(page, "bob@example.com", "secret1", "secret1");
        page.getView().findViewById(R.id.btnChangePassword).performClick();
        waitFor("message", () -> auth.getString(R.string.something_went_wrong).equals(snackbar(auth)));
        assertEquals(View.GONE, page.getView().findViewById(R.id.progressbarContainer).getVisibility());
        assertNull(server.account("bob@example.com"));
        // Snackbars are shown one at a time, so the log-in page's message would queue behind this
        // one until it goes.
        waitFor("the message to go", () -> snackbar(auth) == null);

        AuthPagerActivity login = authPage(1);
        Fragment loginPage = page(login, LoginFragment.class);
        // The log-in page has no repeat field, so null makes fill skip it.
        fill(loginPage, "bob@example.com", "secret1", null);
        loginPage.getView().findViewById(R.id.btnLogin).performClick();
        waitFor("message", () -> login.getString(R.string.something_went_wrong).equals(snackbar(login)));
        assertEquals(View.GONE, loginPage.getView().findViewById(R.id.progressbarContainer).getVisibility());
    }

    /** A device without network: Firebase hands out no messaging token. */
    @Implements(FirebaseMessaging.class)
    public static class Offline {
        @Implementation
        protected Task<String> getToken() {
            // Tasks.forException returns a task that has already failed, so the app's token
            // callback sees the failure at once.
            return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
        }
    }

    @Test
    public void logInWithWrongPasswordStoresNothingThenRightOneStoresUserAndOpensMain() {
        long userId = signUp("eve@example.com", "secret1").getUserId();
        QPApp.getApp().setUser(null);
        PreferencesManager.getEditor(RuntimeEnvironment.getApplication()).clear().commit();
        AuthPagerActivity auth = authPage(1);
        assertEquals(1, ((ViewPager) auth.findViewById(R.id.pager)).getCurrentItem());
        Fragment page = page(auth, LoginFragment.class);
        // the keyboard's action key on the e-mail field is Next, to the password
        EditorInfo editor = new EditorInfo();
        page.getView().findViewById(R.id.etCurrentPassword).onCreateInputConnection(editor);
        // onCreateInputConnection copies the field's imeOptions into the EditorInfo. Masking with
        // IME_MASK_ACTION keeps only the action bits. On this page, etCurrentPassword is the
        // e-mail field.
        assertEquals(EditorInfo.IME_ACTION_NEXT, editor.imeOptions & EditorInfo.IME_MASK_ACTION);

        fill(page, "eve@example.com", "wrong12", null);
        page.getView().findViewById(R.id.btnLogin).performClick();
        waitFor("message", () -> snackbar(auth) != null);
        assertEquals(auth.getString(R.string.wrong_password), snackbar(auth));
        assertEquals(View.GONE, page.getView().findViewById(R.id.progressbarContainer).getVisibility());
        assertNull(QPApp.getApp().getCurrentUser());
        // A null here means no screen was started after the failed log-in.
        assertNull(nextStarted());

        fill(page, "eve@example.com", "secret1", null);
        page.getView().findViewById(R.id.btnLogin).performClick();
        Intent next = waitForNextScreen();
        User user = QPApp.getApp().getCurrentUser();
        assertEquals(userId, user.getUserId());
        assertTrue(server.isTokenValid(user.getSessionToken()));
        assertEquals(userId, PreferencesManager.getPreferences(auth)
                .getLong(PreferencesManager.PreferenceKey.CURRENT_USER_ID.toString(), -1));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The default is true, so false proves log-in marks the next screen as not a registration.
        assertFalse(next.getBooleanExtra("registration", true));
    }

    @Test
    public void forgottenPasswordFromLogInPageChecksAddressThenSendsRequestAndCloses() {
        signUp("fay@example.com", "secret1");
        AuthPagerActivity auth = authPage(1);
        page(auth, LoginFragment.class).getView().findViewById(R.id.tvForgottenPass).performClick();
        // follow checks that the app's last started intent targets ForgottenPassActivity, then
        // launches that screen with the same intent.
        ForgottenPassActivity forgotten = follow(ForgottenPassActivity.class);
        // On this screen too, the e-mail field carries the id etCurrentPassword.
        TextView email = forgotten.findViewById(R.id.etCurrentPassword);
        View send = forgotten.findViewById(R.id.btnSend);

        send.performClick();
        waitFor("message", () -> snackbar(forgotten) != null);
        assertEquals(forgotten.getString(R.string.email_empty), snackbar(forgotten));

        // An address with no dot after the @ is refused on the screen with wrong_email_format.
        email.setText("fay@example");
        send.performClick();
        waitFor("message", () -> forgotten.getString(R.string.wrong_email_format).equals(snackbar(forgotten)));
        settle();
        // Neither the empty attempt nor the malformed attempt reached the server.
        assertTrue(server.forgottenPasswordRequests().isEmpty());

        email.setText("fay@example.com");
        send.performClick();
        waitFor("screen closed", forgotten::isFinishing);
        // Exactly one request was recorded, and it carries the valid address.
        assertEquals(Arrays.asList("fay@example.com"), server.forgottenPasswordRequests());
    }

    /** Launches the launcher, grants what it asks for, and returns the screen it opens. */
    private Intent start() {
        ThemeLoaderActivity loader = launch(ThemeLoaderActivity.class);
        // containsAll lets the launcher ask for more permissions, but it must ask for both the
        // camera and the contacts.
        assertTrue(Arrays.asList(shadowOf(loader).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS)));
        // The launcher moves on only once the permission result arrives.
        grantRequestedPermissions(loader);
        Intent next = waitForNextScreen();
        assertTrue(loader.isFinishing());
        return next;
    }

    private AuthPagerActivity authPage(int mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AuthPagerActivity.class);
        return launch(AuthPagerActivity.class, intent.putExtra("mode", mode));
    }

    /**
     * Returns the first fragment of the given type. A missing page fails the test with an
     * AssertionError instead of a later null dereference.
     */
    private Fragment page(AuthPagerActivity auth, Class<? extends Fragment> type) {
        for (Fragment fragment : auth.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * On both pages, the e-mail goes into the field with the id etCurrentPassword.
     */
    private void fill(Fragment page, String email, String password, String again) {
        ((TextView) page.getView().findViewById(R.id.etCurrentPassword)).setText(email);
        ((TextView) page.getView().findViewById(R.id.etPassword)).setText(password);
        if (again != null) {
            ((TextView) page.getView().findViewById(R.id.etPasswordAgain)).setText(again);
        }
    }

    private Intent waitForNextScreen() {
        // nextStarted removes the intent it returns, so the lambda keeps the one it polled in this
        // one-element array.
        Intent[] next = new Intent[1];
        waitFor("next screen", () -> (next[0] = nextStarted()) != null);
        return next[0];
    }

    /** The message of the snackbar shown on the activity, or null. */
    private String snackbar(Activity activity) {
        // Searches the activity's views for the snackbar's text and returns null while no snackbar
        // is shown.
        TextView text = activity.findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** Gives a request that should not have been sent the time to reach the server. */
    private void settle() {
        // The wait runs on the wall clock for about 500 ms while waitFor keeps running the main
        // looper, well within its 15-second deadline.
        long until = System.currentTimeMillis() + 500;
        waitFor("a while", () -> System.currentTimeMillis() > until);
    }
}
