/*
 * Robolectric tests that drive the home screen and the screens around it against the stub server.
 * Each test signs an account up or logs it in through the app's own request classes, lets the
 * launcher choose the next screen, and then checks three things: the intents that taps hand on,
 * the stored user, and the shared preference flags. The helpers at the bottom share one pattern:
 * they act, then drain the started intents with nextStarted, so that a later assertNull sees only
 * what that action itself opened. Steps within a test depend on their order, because the current
 * user, the preference flags and the server's account records carry over from one step to the
 * next.
 */
package me.brivira.sendeeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import me.brivira.sendeeapp.activity.AuthPagerActivity;
import me.brivira.sendeeapp.activity.CardPagerActivity;
import me.brivira.sendeeapp.activity.CardSelectorActivity;
import me.brivira.sendeeapp.activity.CardsSettingsActivity;
import me.brivira.sendeeapp.activity.ContactActivity;
import me.brivira.sendeeapp.activity.MainActivity;
import me.brivira.sendeeapp.activity.MyCardsPagerActivity;
import me.brivira.sendeeapp.activity.QRScannerActivity;
import me.brivira.sendeeapp.activity.SecondSplashActivity;
import me.brivira.sendeeapp.activity.SettingsActivity;
import me.brivira.sendeeapp.activity.ThemeLoaderActivity;
import me.brivira.sendeeapp.activity.TutorialPagerActivity;
import me.brivira.sendeeapp.activity.TutorialPagerThreeActivity;
import me.brivira.sendeeapp.activity.TutorialPagerTwoActivity;
import me.brivira.sendeeapp.model.User;
import me.brivira.sendeeapp.network.request.Login;
import me.brivira.sendeeapp.network.request.RegenerateQR;
import me.brivira.sendeeapp.network.request.Registration;
import me.brivira.sendeeapp.network.request.SetSettings;
import stubs.server.StubServer;

/** The home screen, its drawer, the second splash, the contact screen and the tutorials. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest extends AppTest {

    /**
     * The one password that account() signs up with and that logIn() sends again, so each log-in
     * matches its sign-up.
     */
    private static final String PASSWORD = "Secret123";

    @Test
    public void homeShowsNamesAndOwnQrFetchedOnceThenStored() throws Exception {
        StubServer.Account account = account("ada@example.org", "Ada", "Lovelace");
        // This is set on the server's record before the log-in, so the home screen built after it
        // reads the setting off.
        account.showLastNameOnMainPage = false;
        logIn(account);
        MainActivity home = (MainActivity) start();
        // The QR is fetched after home opens, so the bitmap is read only once the stored code is
        // valid.
        waitFor("QR stored on the user", () -> user().qrIsValid());
        // Only the first name shows, upper-cased: "Ada" becomes "ADA".
        assertEquals("ADA", text(home, R.id.tvFirstName));
        assertEquals(View.GONE, home.findViewById(R.id.tvMiddleName).getVisibility());
        // Decoding the stored bitmap proves it encodes the account's current secret number after
        // the "null_" prefix.
        assertEquals("null_" + account.secretNumber, decode(user().getQRBitmap()));
        assertTrue(((ImageView) home.findViewById(R.id.ivQR)).getDrawable() instanceof BitmapDrawable);

        String stored = user().getQRBase64();
        // With the server stopped, any fetch fails, so a QR on the relaunched home must come from
        // storage.
        server.stop(); // a second open must not need the generator
        MainActivity again = launch(MainActivity.class);
        assertTrue(((ImageView) again.findViewById(R.id.ivQR)).getDrawable() instanceof BitmapDrawable);
        // An unchanged base64 string shows the second open neither replaced nor cleared the stored
        // code.
        assertEquals(stored, user().getQRBase64());
    }

    @Test
    public void storedQrOfAnOldSecretIsFetchedAgain() throws Exception {
        logIn(account("bob@example.org", "Bob", "Byte"));
        MainActivity home = (MainActivity) start();
        waitFor("first QR", () -> user().qrIsValid());
        long oldSecret = user().getSecretNumber();
        toBack(); // as under settings, where a new secret is asked for; only the next home fetches its QR
        // The new secret is stored on the user and the old QR is marked invalid, while home is not
        // open to fetch again.
        new RegenerateQR(user()).makeRequest(home);
        waitFor("new secret", () -> user().getSecretNumber() != oldSecret);
        assertFalse(user().qrIsValid());

        launch(MainActivity.class);
        waitFor("QR of the new secret", () -> user().qrIsValid());
        // The server's record is read again here because the regeneration changed its secret.
        assertEquals("null_" + server.account("bob@example.org").secretNumber, decode(user().getQRBitmap()));
    }

    @Test
    public void homeButtonsOpenTheirScreensAndNeedTheInternet() {
        logIn(account("cy@example.org", "Cy", "Coder"));
        MainActivity home = (MainActivity) start();
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // The menu opens the drawer from the END side; frame() in the wait advances its slide each
        // time it polls.
        home.findViewById(R.id.ivMenu).performClick();
        waitFor("drawer open", () -> frame(drawer).isDrawerOpen(Gravity.END));
        home.findViewById(R.id.btnClose).performClick();
        waitFor("drawer closed", () -> !frame(drawer).isDrawerVisible(Gravity.END));

        // clicked() also asserts that the tap started exactly one screen.
        assertEquals(MyCardsPagerActivity.class.getName(), clicked(home, R.id.ivMenu2).getComponent().getClassName());
        assertEquals(CardPagerActivity.class.getName(), clicked(home, R.id.llName).getComponent().getClassName());
        Intent viaEmail = clicked(home, R.id.ivViaEmail);
        assertEquals(CardSelectorActivity.class.getName(), viaEmail.getComponent().getClassName());
        // send_type 1 is what the e-mail button passes to the card selector; -1 is only the
        // default if the extra is missing.
        assertEquals(1, viaEmail.getIntExtra("send_type", -1));
        home.findViewById(R.id.ivQR).performClick();
        // The camera feature is switched on before follow() creates the scanner from the intent
        // the QR tap left.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        follow(QRScannerActivity.class);

        ConnectivityManager connectivity = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection, so both taps below must start
        // nothing.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        home.findViewById(R.id.ivQR).performClick();
        home.findViewById(R.id.ivViaEmail).performClick();
        // Running posted work first lets the snackbar appear before its text is read.
        idle();
        assertNull(nextStarted());
        assertEquals(home.getString(R.string.need_internet),
                text(home, com.google.android.material.R.id.snackbar_text));
    }

    @Test
    public void photoReminderAndCardSentDialogFollowTheirPreferences() {
        logIn(account("di@example.org", "Di", "Data"));
        // The last photo reminder is set four days back (4 × 86400000 ms) and a card is marked as
        // sent, so both dialogs are due on start.
        PreferencesManager.getEditor(RuntimeEnvironment.getApplication())
                .putLong(PreferencesManager.PreferenceKey.PHOTO_ALERT_TIME.toString(), System.currentTimeMillis() - 4 * 86400000L)
                .putBoolean(PreferencesManager.PreferenceKey.CARD_SENT.toString(), true).commit();
        start();
        // The reminder is shown first (index 0) and the card-sent dialog second.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertEquals("Card sent.", title(ShadowDialog.getShownDialogs().get(1)));
        // The default here is true, so the check passes only if the flag was written false, not
        // merely removed.
        assertFalse(PreferencesManager.getPreferences(RuntimeEnvironment.getApplication())
                .getBoolean(PreferencesManager.PreferenceKey.CARD_SENT.toString(), true));
        androidx.appcompat.app.AlertDialog reminder = (androidx.appcompat.app.AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_profile_image), title(reminder));
        // The positive button opens the card settings and stores a new reminder time.
        reminder.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(CardsSettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
        long time = PreferencesManager.getPreferences(RuntimeEnvironment.getApplication())
                .getLong(PreferencesManager.PreferenceKey.PHOTO_ALERT_TIME.toString(), 0);
        // The stored time must be within a minute of now.
        assertTrue(System.currentTimeMillis() - time < 60000); // reminded again in three days
    }

    @Test
    public void drawerItemsOpenTheirScreensAndLinks() {
        logIn(account("ed@example.org", "Ed", "Edit"));
        MainActivity home = (MainActivity) start();
        assertEquals(CardsSettingsActivity.class.getName(), clicked(home, R.id.tvCards).getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(), clicked(home, R.id.tvSettings).getComponent().getClassName());
        assertEquals(ContactActivity.class.getName(), clicked(home, R.id.tvContact).getComponent().getClassName());
        // The more button leads to the same contact screen as the drawer's contact item.
        assertEquals(ContactActivity.class.getName(), clicked(home, R.id.ivMore).getComponent().getClassName());
        assertEquals(TutorialPagerThreeActivity.class.getName(), clicked(home, R.id.tvTutorial).getComponent().getClassName());
        Intent help = clicked(home, R.id.tvHelp);
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        // Help hands a VIEW intent carrying the help center address from the string resources.
        assertEquals(home.getString(R.string.help_center_url), help.getDataString());
        assertEquals("https://www.video.example/channel/example-channel", clicked(home, R.id.ivYoutube).getDataString());
        assertEquals("https://www.photos.example/exampleapp", clicked(home, R.id.ivInstagram).getDataString());
        assertEquals("https://www.facebook.example/ExampleApp", clicked(home, R.id.ivFacebook).getDataString());

        // Once a package of that name is installed, the same button hands that app a scheme link
        // that wraps the web address.
        installFacebookApp();
        assertEquals("fb://facewebmodal/f?href=https://www.facebook.example/ExampleApp",
                clicked(home, R.id.ivFacebook).getDataString());
    }

    @Test
    public void contactScreenHandsItsLinksOn() {
        logIn(account("fay@example.org", "Fay", "Field"));
        MainActivity home = (MainActivity) start();
        home.findViewById(R.id.tvContact).performClick();
        ContactActivity contact = follow(ContactActivity.class);

        // The e-mail row wraps a SENDTO intent in a chooser; the inner intent travels as
        // EXTRA_INTENT.
        Intent chooser = clicked(contact, R.id.llEmail);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getScheme());
        // The scheme-specific part of the mailto data is the bare address from the string
        // resources.
        assertEquals(contact.getString(R.string.qp_email), mail.getData().getSchemeSpecificPart());
        assertEquals(contact.getString(R.string.qp_web_url), clicked(contact, R.id.llWeb).getDataString());
        assertEquals("https://www.linkedin.com/company/examplebrand", clicked(contact, R.id.ciLinkedin).getDataString());
        // each social button says what it opens
        String shown = shown(contact.getWindow().getDecorView());
        assertTrue(shown, shown.contains("|facebook|twitter|instagram|pinterest|youtube|linkedin|"));
        contact.findViewById(R.id.btnClose).performClick();
        assertTrue(contact.isFinishing());
    }

    @Test
    public void eachTutorialRunsToItsEndAndClearsItsFlag() {
        logIn(account("gus@example.org", "Gus", "Guide"));
        TutorialPagerActivity one = launch(TutorialPagerActivity.class);
        assertTrue(flag("NEED_TO_SHOW_TUTORIAL_ONE"));
        // Four Next taps run the first tutorial past its last page.
        for (int page = 0; page < 4; page++) {
            one.findViewById(R.id.btnNext).performClick();
            idle();
        }
        assertFalse(flag("NEED_TO_SHOW_TUTORIAL_ONE"));
        assertTrue(one.isFinishing());
        // Its end opens the card settings with hide_settings set.
        assertTrue(follow(CardsSettingsActivity.class).getIntent().getBooleanExtra("hide_settings", false));

        TutorialPagerTwoActivity two = launch(TutorialPagerTwoActivity.class);
        // The second tutorial needs three taps to finish.
        for (int page = 0; page < 3; page++) {
            two.findViewById(R.id.btnNext).performClick();
            idle();
        }
        assertFalse(flag("NEED_TO_SHOW_TUTORIAL_TWO"));
        // Finishing it sets the profile settings flag, so home shows those settings later if that
        // screen is not seen now.
        assertTrue(flag("NEED_TO_SHOW_PROFILE_SETTINGS"));
        Intent settings = nextStarted();
        assertEquals(CardsSettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertFalse(settings.getBooleanExtra("hide_settings", true));
        assertTrue(settings.getBooleanExtra("show_tutorial", false));

        TutorialPagerThreeActivity three = launch(TutorialPagerThreeActivity.class);
        assertTrue(flag("NEED_TO_SHOW_TUTORIAL_THREE"));
        // On the third tutorial one tap ends it at once; it opens home with CLEAR_TOP.
        three.findViewById(R.id.btnNext).performClick(); // "Skip"
        assertFalse(flag("NEED_TO_SHOW_TUTORIAL_THREE"));
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        TutorialPagerActivity left = launch(TutorialPagerActivity.class);
        left.onBackPressed(); // back on the first page leaves the app, the tutorial still due
        assertTrue(left.isFinishing());
        assertTrue(flag("NEED_TO_SHOW_TUTORIAL_ONE"));
    }

    @Test
    public void firstOpenAfterSignUpAndTheTutorialFlagsRouteHome() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AuthPagerActivity.class);
        // Mode 0 opens the auth pager on its sign-up side; the request below is made from that
        // screen.
        AuthPagerActivity auth = launch(AuthPagerActivity.class, intent.putExtra("mode", 0));
        new Registration("hal@example.org", PASSWORD, "push-hal").makeRequest(auth);
        // Both the server record and the stored user must exist before home is followed.
        waitFor("sign-up", () -> server.account("hal@example.org") != null && user() != null);
        MainActivity home = follow(MainActivity.class);
        assertTrue(home.getIntent().getBooleanExtra("registration", false));
        // no name yet: the first tutorial over the name form (the last started comes first)
        assertEquals(TutorialPagerActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Below the tutorial in the stack is the intent that carries hide_settings set.
        assertTrue(nextStarted().getBooleanExtra("hide_settings", false));
        assertNull(nextStarted());

        // openedByHome() relaunches home each time and returns the single screen it opened over
        // itself.
        setFlag("NEED_TO_SHOW_TUTORIAL_ONE", true);
        assertEquals(TutorialPagerActivity.class, openedByHome());
        StubServer.Account account = server.account("hal@example.org");
        account.firstName = "Hal";
        // After the first name is set on the server and the user logs in again, home opens nothing
        // even though the tutorial flag is still set.
        logIn(account);
        assertNull(openedByHome());
        setFlag("NEED_TO_SHOW_PROFILE_SETTINGS", true);
        // The flags below accumulate, so the results show the order home checks them in: tutorial
        // two wins over tutorial three, and tutorial three wins over profile settings.
        assertEquals(CardsSettingsActivity.class, openedByHome());
        setFlag("NEED_TO_SHOW_TUTORIAL_THREE", true);
        assertEquals(TutorialPagerThreeActivity.class, openedByHome());
        setFlag("NEED_TO_SHOW_TUTORIAL_TWO", true);
        assertEquals(TutorialPagerTwoActivity.class, openedByHome());
    }

    @Test
    public void splashShowsWhenEnabledAndItsTapOpensHomeWithRegistration() {
        signUp("ivy@example.org", PASSWORD);
        start(); // the launcher installs the bundled theme
        AuthPagerActivity auth = launch(AuthPagerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AuthPagerActivity.class).putExtra("mode", 1));
        // With the splash off, the call goes straight to home, and its true argument arrives there
        // as the registration extra.
        SplashManager.startSecondSplashIfNeed(auth, true);
        assertTrue(follow(MainActivity.class).getIntent().getBooleanExtra("registration", false));

        new SetSettings(user(), true, true).makeRequest(auth); // the settings' splash switch
        waitFor("splash on", () -> user().isSplashEnabled());
        SplashManager.startSecondSplashIfNeed(auth, true);
        // With the splash on, the same call opens the splash screen instead.
        SecondSplashActivity splash = follow(SecondSplashActivity.class);
        ImageView image = splash.findViewById(R.id.ivBackground);
        // The splash image loads after the screen is created, so the test waits for a drawable.
        waitFor("the theme's splash image", () -> image.getDrawable() != null);
        // Tapping the image finishes the splash, and the registration extra still reaches home.
        image.performClick();
        assertTrue(splash.isFinishing());
        assertTrue(follow(MainActivity.class).getIntent().getBooleanExtra("registration", false));
    }

    @Test
    public void vipSplashImageFromTheServerOrHomeWhenItFailsToLoad() {
        StubServer.Account account = account("joy@example.org", "Joy", "Jpeg");
        account.vipSplash = true;
        // The server has no image at this address, so the splash is expected to give up and hand
        // over to home.
        account.vipSplashUrl = server.baseUrl() + "index.php/splash/missing.png";
        logIn(account);
        assertTrue(user().hasVipSplash());
        SecondSplashActivity splash = (SecondSplashActivity) start();
        waitFor("failed splash image", () -> splash.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());

        // The address is changed on the server's record only; the check after start() shows that
        // the launch fetched it again.
        account.vipSplashUrl = server.baseUrl() + "index.php/theme/image/1/featured.png";
        SecondSplashActivity vip = (SecondSplashActivity) start();
        assertEquals(account.vipSplashUrl, user().getVipSplashImageUrl());
        // The progress container is hidden once the image has loaded; the splash then stays open
        // with the image set.
        waitFor("VIP splash image", () -> vip.findViewById(R.id.progressbarContainer).getVisibility() == View.GONE);
        assertTrue(((ImageView) vip.findViewById(R.id.ivBackground)).getDrawable() != null);
        assertFalse(vip.isFinishing());
    }

    // ---------------------------------------------------------------------------------------

    private static User user() {
        // This is null until a log-in or sign-up stores a user.
        return QPApp.getApp().getCurrentUser();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Moves the drawer's slide on by one frame, as drawing would (the host draws none). */
    private static DrawerLayout frame(DrawerLayout drawer) {
        drawer.computeScroll();
        return drawer;
    }

    private static String title(Dialog dialog) {
        // Dialogs built by appcompat show their title in this view.
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    private static boolean flag(String key) {
        // A key that was never written reads as false.
        return PreferencesManager.getPreferences(RuntimeEnvironment.getApplication()).getBoolean(key, false);
    }

    private static void setFlag(String key, boolean value) {
        // commit() writes at once, so the next launch already reads the new value.
        PreferencesManager.getEditor(RuntimeEnvironment.getApplication()).putBoolean(key, value).commit();
    }

    /** The intent a tap on the view hands on. */
    private Intent clicked(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Intent next = nextStarted();
        // A second intent means the tap opened more than one screen, which fails the test.
        assertNull(nextStarted());
        return next;
    }

    /** The screen that home opens over itself, if any. */
    private Class<?> openedByHome() {
        // A fresh home is launched each time, so each call sees only the screens that launch
        // opens.
        launch(MainActivity.class);
        Intent next = nextStarted();
        assertNull(nextStarted());
        try {
            // The component's class name is turned back into a class so tests can compare it with
            // activity classes.
            return next == null ? null : Class.forName(next.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void installFacebookApp() {
        // A package entry with an enabled application is enough for the package manager to report
        // it as installed.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.facebook.katana";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.enabled = true;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** A signed-up account whose names the server holds (as a former card edit left them). */
    private StubServer.Account account(String email, String first, String last) {
        // The names are set on the server's record after sign-up, so only a later log-in brings
        // them into the app.
        signUp(email, PASSWORD);
        StubServer.Account account = server.account(email);
        account.firstName = first;
        account.lastName = last;
        return account;
    }

    /** Logs in with the login page's request; the user is stored, the screens it opened dropped. */
    private void logIn(StubServer.Account account) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AuthPagerActivity.class);
        // Mode 1 opens the log-in side of the auth pager, from which the request is made.
        AuthPagerActivity auth = launch(AuthPagerActivity.class, intent.putExtra("mode", 1));
        new Login(account.email, PASSWORD, "push-" + account.email).makeRequest(auth);
        // Matching the user id keeps a previously stored user from ending the wait; the
        // nextStarted() call in the condition already consumes one opened screen.
        waitFor("log-in", () -> user() != null && user().getUserId() == account.userId
                && nextStarted() != null);
        // The rest of the screens the log-in opened are drained so that the next assertions start
        // clean.
        while (nextStarted() != null) {
            // drop what the log-in opened
        }
    }

    /** The launcher with its permissions granted (it installs the theme), up to the screen it opens. */
    private Activity start() {
        Activity loader = launch(ThemeLoaderActivity.class);
        grantRequestedPermissions(loader);
        // A one-slot array lets the wait's lambda hand out the intent it consumed.
        Intent[] next = new Intent[1];
        waitFor("the launcher's next screen", () -> (next[0] = nextStarted()) != null);
        try {
            // The screen is launched with the launcher's own intent, so extras such as
            // registration arrive with it.
            return launch(Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The QR text of a stored code; its light pixels were made transparent, read as white. */
    private static String decode(Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Pixels are copied row by row with a stride of w into a w × h array.
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            // A reader would see transparent pixels as dark, so they are set to white to keep the
            // code's contrast.
            if (Color.alpha(pixels[i]) == 0) {
                pixels[i] = Color.WHITE;
            }
        }
        // The PURE_BARCODE hint tells the reader the image holds only the code; decode throws if
        // no code is found.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }
}
