/*
 * Startup runs as a chain of callbacks. onCreate requests permissions, and a full grant starts the
 * theme validator; an invalid file starts the theme loader, and a failed load falls back to
 * validating the default dark theme before any error dialog appears. Once a theme is initialised,
 * check either sends the VIP splash request, whose EventBus replies arrive in the two subscriber
 * methods, or goes straight to the auth pager. Each timed exit stores its navigation in the shared
 * runnable and posts it on the one handler, so onDestroy can cancel whichever step is pending and
 * detach the loader and validator listeners keyed by the theme id.
 */
package me.brivira.sendeeapp.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import io.realm.Realm;

import me.brivira.sendeeapp.PreferencesManager;
import me.brivira.sendeeapp.QPApp;
import me.brivira.sendeeapp.R;
import me.brivira.sendeeapp.SplashManager;
import me.brivira.sendeeapp.model.PushReceivedCard;
import me.brivira.sendeeapp.network.request.GetVipSplash;
import me.brivira.sendeeapp.themes.Theme;
import me.brivira.sendeeapp.themes.ThemeFileValidator;
import me.brivira.sendeeapp.themes.ThemeLoader;
import me.brivira.sendeeapp.util.Util;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Startup screen that asks for runtime permissions, then validates or downloads the user's theme.
 * It then hands over to the VIP splash or to the login/registration pager, never sooner than
 * SPLASH_TIME_MS after the instance was created.
 */
public class ThemeLoaderActivity extends BaseActivity implements ThemeLoader.ThemeLoaderListener, ThemeFileValidator.ThemeValidatorListener {

    /**
     * Minimum time in milliseconds between construction and navigation; getRemainingDelay
     * subtracts the elapsed time from it.
     */
    public static final int SPLASH_TIME_MS = 1000;
    /**
     * Request code matched in onRequestPermissionsResult to recognise this screen's own permission
     * request.
     */
    public static final int REQUEST_PERMISSION_CODE = 68;
    /**
     * Request code for the app settings screen; onActivityResult asks for permissions again when a
     * result with this code comes back.
     */
    public static final int REQUEST_PERMISSION_SETTING = 90;

    /**
     * Captured once in onCreate and not changed afterwards, even when the fallback switches the
     * user to the default theme; these values key the loader and validator instances and their
     * listeners.
     */
    private long currentThemeId;
    private String subCurrentTheme;

    /**
     * Shared by every delayed navigation step, so onDestroy can remove the pending one from it.
     */
    private Handler handler;
    /**
     * Holds the most recently posted navigation step; each post replaces it, and onDestroy cancels
     * only this one.
     */
    private Runnable runnable;

    /**
     * Set when the instance is constructed, just before onCreate, and used as the start of the
     * minimum splash time.
     */
    private long startActivityTimestamp = System.currentTimeMillis();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme_loader);
        receiveCardReceivedBroadcast = false;
        handler = new Handler();

        // Without a signed-in user, the default theme and the dark sub-theme are used, the same
        // pair the fallback path validates.
        currentThemeId = (QPApp.getApp().getCurrentUser() == null ? Theme.DEFAULT_THEME : QPApp.getApp().getCurrentUser().getSelectedTheme()).getThemeId();
        subCurrentTheme = QPApp.getApp().getCurrentUser() == null ? "dark" : QPApp.getApp().getCurrentUser().getSelectedSubThemeName();
        // Nothing theme-related starts until onRequestPermissionsResult reports a full grant.
        requestPermissions();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // runnable stays null when nothing was posted, for example when the screen closes from a
        // dialog's cancel button.
        if (runnable != null) {
            handler.removeCallbacks(runnable);
        }
        // Unregisters the listeners set on the loader and validator instances for the same theme
        // id and sub-theme.
        ThemeLoader.removeLoaderListener(currentThemeId, subCurrentTheme);
        ThemeFileValidator.removeValidatorListener(currentThemeId);
    }

    @Override
    public void onThemeValidatingFinished(boolean isValid) {
        // A valid file on disk skips the download; otherwise ThemeLoader fetches the theme and
        // reports back through onThemeLoadingFinished.
        if (isValid) {
            QPApp.getApp().initTheme();
            check();
        } else {
            // Load theme
            ThemeLoader.getInstance(ThemeLoaderActivity.this, currentThemeId, subCurrentTheme).setThemeLoaderListener(this).start();
        }
    }

    /**
     * Copies the default theme into Realm and selects it with the dark sub-theme in one
     * transaction; it dereferences the current user, so it requires a signed-in user.
     */
    private void setDefaultTheme() {
        Realm.getDefaultInstance().executeTransaction((realm) -> {
            me.brivira.sendeeapp.model.Theme theme = realm.copyToRealm(Theme.DEFAULT_THEME);
            QPApp.getApp().getCurrentUser().setSelectedTheme(theme);
            QPApp.getApp().getCurrentUser().setSelectedSubThemeName("dark");
        });
    }

    @Override
    public void onThemeLoadingFinished(long themeId, Boolean loaded) {
        if (loaded) {
            QPApp.getApp().initTheme();
            check();
        } else {
            // When the theme that failed is already the default, there is nothing to fall back to,
            // so the retry dialog is shown straight away.
            if (currentThemeId == Theme.DEFAULT_THEME.getThemeId()) {
                showDownloadThemeErrorDialog();
                return;
            }

            // Validate default theme
            ThemeFileValidator.getInstance(this, Theme.DEFAULT_THEME.getThemeId(), "dark").setThemeFileValidatorListener(isValid -> {
                if (isValid) {
                    // The fallback choice is saved in a Realm transaction only when a user is
                    // signed in; in either case the theme is initialised and the flow continues
                    // through check.
                    if (QPApp.getApp().getCurrentUser() != null) {
                        Realm.getDefaultInstance().executeTransaction((realm) -> {
                            QPApp.getApp().getCurrentUser().setSelectedTheme(Theme.DEFAULT_THEME);
                            QPApp.getApp().getCurrentUser().setSelectedSubThemeName("dark");
                        });
                    }

                    QPApp.getApp().initTheme();
                    check();
                } else {
                    // Neither the chosen theme nor the default is usable, so the dialog's retry
                    // reloads the originally chosen theme.
                    showDownloadThemeErrorDialog();
                }

            }).start();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION_CODE) {
            // Any single denial counts as a refusal; an empty grantResults array leaves grant
            // true.
            boolean grant = true;
            for (int o : grantResults) {
                if (o == PackageManager.PERMISSION_DENIED) {
                    grant = false;
                    break;
                }
            }
            if (grant) {
                ThemeFileValidator.getInstance(this, currentThemeId, subCurrentTheme).setThemeFileValidatorListener(this).start();
            } else {
                // shouldShowRequestPermissionRationale returns false after a permanent denial, so
                // if any of the four checked permissions has been permanently denied, the user is
                // sent to the app's settings page instead of being asked again.
                boolean showRationale = (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS))
                        && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_CONTACTS)
                        && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);
                if (!showRationale) {
                    new AlertDialog.Builder(this)
                            .setCancelable(false)
                            .setTitle(R.string.grant_permission)
                            .setMessage(R.string.grant_permission_description)
                            .setPositiveButton(R.string.ok, (dialog, which) -> {
                                // Opens this app's details page in system settings; returning from
                                // it reaches onActivityResult with REQUEST_PERMISSION_SETTING,
                                // which asks again.
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivityForResult(intent, REQUEST_PERMISSION_SETTING);
                            })
                            .setNegativeButton(R.string.cancel, (dialog, which) -> finish())
                            .create().show();
                } else {
                    new AlertDialog.Builder(this)
                            .setCancelable(false)
                            .setTitle(R.string.grant_permission)
                            .setMessage(R.string.grant_permission_description)
                            .setPositiveButton(R.string.ok, (dialog, which) -> {
                                // Re-requesting restarts the whole cycle, which ends again in
                                // onRequestPermissionsResult.
                                requestPermissions();
                            })
                            .setNegativeButton(R.string.cancel, (dialog, which) -> finish())
                            .create().show();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is ignored; the new permission request reports the current state.
        if (requestCode == REQUEST_PERMISSION_SETTING) {
            requestPermissions();
        }
    }

    /**
     * Delivered on the main thread, so the handler created in onCreate can post directly. An error
     * response leads to login or registration, as a start without a session does.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMessage(GetVipSplash.ResponseEvent event) {
        // The splash path is taken only when the response body reports no error.
        if (!event.getResponse().body().hasError()) {
            // vip splash is available
            runnable = () -> {
                SplashManager.startSecondSplashIfNeed(ThemeLoaderActivity.this, false);
                // A tapped card notification opens the card's reply screen over the start's destination.
                if (getIntent().hasExtra("card_received")) {
                    startActivity(getCardReceivedIntent(this, (PushReceivedCard) getIntent().getSerializableExtra("card_received")));
                }
                finish();
            };
            // The delay is read when the reply arrives: a reply 300 ms after construction posts
            // with 700, and one at 1400 ms posts with 0.
            handler.postDelayed(runnable, getRemainingDelay());
        } else {
            startLoginOrRegistrationWithDelay();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusFailure(GetVipSplash.FailedEvent event) {
        // Online, a failure opens the auth pager in mode 1. Offline, a stored user goes on through
        // SplashManager instead, and only a missing user gets the pager.
        runnable = () -> {
            if (Util.isOnline(getApplicationContext())) {
                // switch to login
                Intent authPagerIntent = new Intent(ThemeLoaderActivity.this, AuthPagerActivity.class);
                authPagerIntent.putExtra("mode", 1);
                startActivity(authPagerIntent);
            } else {
                if (QPApp.getApp().getCurrentUser() != null) {
                    SplashManager.startSecondSplashIfNeed(ThemeLoaderActivity.this, false);
                } else {
                    Intent authPagerIntent = new Intent(ThemeLoaderActivity.this, AuthPagerActivity.class);
                    authPagerIntent.putExtra("mode", 1);
                    startActivity(authPagerIntent);
                }
            }
            finish();
        };
        handler.postDelayed(runnable, getRemainingDelay());
    }

    private void requestPermissions() {
        // All five permissions go in one request, so a single REQUEST_PERMISSION_CODE callback
        // answers them together.
        ActivityCompat.requestPermissions(ThemeLoaderActivity.this, new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.CAMERA
        }, REQUEST_PERMISSION_CODE);
    }

    private void check() {
        // Asking for the VIP splash needs both a user and a session token; the reply arrives later
        // as an EventBus event in onEventBusMessage or onEventBusFailure.
        if (QPApp.getApp().getCurrentUser() != null && QPApp.getApp().getCurrentUser().getSessionToken() != null) {
            new GetVipSplash(QPApp.getApp().getCurrentUser()).makeRequest(this);
        } else {
            startLoginOrRegistrationWithDelay();
        }
    }

    private void startLoginOrRegistrationWithDelay() {
        runnable = () -> {
            // if first start true -> show signup, otherwise login.
            if (PreferencesManager.getPreferences(this).getBoolean(PreferencesManager.PreferenceKey.FIRST_START.toString(), true)) {
                // The flag is cleared before leaving, so only the first run ever reaches mode 0;
                // commit writes it synchronously.
                PreferencesManager.getEditor(getApplicationContext()).putBoolean(PreferencesManager.PreferenceKey.FIRST_START.toString(), false).commit();
                Intent authPagerIntent = new Intent(ThemeLoaderActivity.this, AuthPagerActivity.class);
                authPagerIntent.putExtra("mode", 0);
                startActivity(authPagerIntent);
            } else {
                Intent authPagerIntent = new Intent(ThemeLoaderActivity.this, AuthPagerActivity.class);
                authPagerIntent.putExtra("mode", 1);
                startActivity(authPagerIntent);
            }
            finish();
        };
        handler.postDelayed(runnable, getRemainingDelay());
    }

    /**
     * Returns the rest of the minimum splash time, clamped at zero: 250 ms after construction it
     * returns 750, and at 1200 ms it returns 0 rather than -200.
     */
    private long getRemainingDelay() {
        long result = SPLASH_TIME_MS - (System.currentTimeMillis() - startActivityTimestamp);
        return result < 0 ? 0 : result;
    }

    protected void showDownloadThemeErrorDialog() {
        // Retry runs the loader for the original theme with this activity as listener, so another
        // failure comes back through onThemeLoadingFinished and its default-theme fallback; cancel
        // closes the screen.
        new AlertDialog.Builder(ThemeLoaderActivity.this)
                .setMessage(R.string.download_theme_error)
                .setCancelable(false)
                .setPositiveButton(R.string.try_again, (dialog, which) -> ThemeLoader.getInstance(getApplicationContext(), currentThemeId, subCurrentTheme).setThemeLoaderListener(ThemeLoaderActivity.this).start())
                .setNegativeButton(R.string.cancel, (dialog, which) -> finish())
                .create().show();
    }
}
