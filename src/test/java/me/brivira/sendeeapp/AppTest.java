package me.brivira.sendeeapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import me.brivira.sendeeapp.activity.AuthPagerActivity;
import me.brivira.sendeeapp.activity.CardsSettingsActivity;
import me.brivira.sendeeapp.model.User;
import me.brivira.sendeeapp.network.request.BaseRequest;
import me.brivira.sendeeapp.network.request.Registration;
import stubs.server.StubServer;

/**
 * Base of the app's tests: a fresh stand-in server per test, the app pointed at it, and helpers
 * that run the main looper until the app has done what a test waits for.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected StubServer server;
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = new StubServer();
        server.start();
        System.setProperty("sendee.server.url", server.baseUrl());
    }

    @After
    public void stopServer() throws Exception {
        for (ActivityController<?> controller : controllers) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished by the app
            }
        }
        server.stop();
        System.clearProperty("sendee.server.url");
        // static state that outlives one test in the same JVM
        Field field = EventBus.class.getDeclaredField("defaultInstance");
        field.setAccessible(true);
        field.set(null, null);
        inProgressCalls().clear();
        // a snackbar left showing would hold back the next test's until it is dismissed
        field = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Starts, resumes and shows an activity of the app, as the system does. */
    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        idle();
        return controller.get();
    }

    /** Sends the screen launched last to the back, as a screen opened over it does. */
    protected void toBack() {
        controllers.get(controllers.size() - 1).pause().stop();
    }

    /** Pauses the screen launched last and resumes it, as a dialog shown over it does. */
    protected void pauseAndResume() {
        controllers.get(controllers.size() - 1).pause().resume();
        idle();
    }

    /** Recreates the screen launched last from its saved state, as the system does, and returns the new one. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T recreate() {
        ActivityController<?> controller = controllers.get(controllers.size() - 1);
        controller.recreate();
        idle();
        return (T) controller.get();
    }

    protected <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** Launches the activity that the app started last, with the intent it was started with. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow(Class<T> type) {
        Intent next = nextStarted();
        assertTrue("expected " + type.getSimpleName() + " but got " + next,
                next != null && next.getComponent() != null
                        && next.getComponent().getClassName().equals(type.getName()));
        return launch(type, next);
    }

    protected Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The app's requests that are sent and whose reply the app has not yet handled. */
    protected static Map<?, ?> inProgressCalls() {
        try {
            Field field = BaseRequest.class.getDeclaredField("inProgressCalls");
            field.setAccessible(true);
            return (Map<?, ?>) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs what is due on the main looper, letting its clock move on by 100 ms. */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Answers the activity's last permission request as a user who grants all, as the system does. */
    protected void grantRequestedPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        nextStarted(); // the system's permission dialog, answered here
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Runs the main looper until the condition holds (network replies arrive on it). */
    protected void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Signs a new user up with the app's own sign-up request, sent from the auth screen as its
     * sign-up page sends it, and waits until the app has stored the user. Screens that the sign-up
     * opened are forgotten and the auth screen is gone, so a test starts from the user alone.
     */
    protected User signUp(String email, String password) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AuthPagerActivity.class);
        AuthPagerActivity auth = launch(AuthPagerActivity.class, intent.putExtra("mode", 0));
        new Registration(email, password, "push-" + email).makeRequest(auth);
        waitFor("sign-up of " + email, () -> QPApp.getApp().getCurrentUser() != null
                && server.account(email) != null
                && QPApp.getApp().getCurrentUser().getUserId() == server.account(email).userId);
        while (nextStarted() != null) {
            // drop what the sign-up page started
        }
        controllers.remove(controllers.size() - 1).pause().stop().destroy();
        return QPApp.getApp().getCurrentUser();
    }

    /**
     * Fills the first-run name form (the card editor that home opens after sign-up) and saves it;
     * the form is gone then, as the auth screen after signUp.
     */
    protected void nameForm(String first, String last) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CardsSettingsActivity.class);
        CardsSettingsActivity form = launch(CardsSettingsActivity.class, intent.putExtra("hide_settings", true));
        waitFor("the name form", () -> form.findViewById(R.id.progressbarContainer).getVisibility() == View.GONE);
        ((TextView) form.findViewById(R.id.etFirstName)).setText(first);
        ((TextView) form.findViewById(R.id.etSecondName)).setText(last);
        form.findViewById(R.id.btnSave).performClick();
        waitFor("the names saved", form::isFinishing);
        while (nextStarted() != null) {
            // drop the tutorial that the form opens
        }
        controllers.remove(controllers.size() - 1).pause().stop().destroy();
    }

    /** The text of the snackbar the screen shows, or null. */
    protected static String snackbarText(Activity activity) {
        TextView text = find(activity.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private static TextView find(View view, int id) {
        if (view.getId() == id && view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                TextView found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts shown in the view, each without white space and in lower case, between bars. */
    protected static String shown(View view) {
        StringBuilder shown = new StringBuilder("|");
        for (String text : texts(view)) {
            shown.append(text.replaceAll("\\s", "").toLowerCase()).append('|');
        }
        return shown.toString();
    }

    /** The first text view in the view, in drawing order, that the test matches, or null. */
    protected static TextView findText(View view, Predicate<TextView> match) {
        if (view instanceof TextView && match.test((TextView) view)) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The device's contacts, holding the one contact that its editor has just saved. */
    public static class SavedContacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.Contacts._ID});
            cursor.addRow(new Object[] {Long.parseLong(uri.getLastPathSegment())});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
