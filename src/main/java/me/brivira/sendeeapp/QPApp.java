package me.brivira.sendeeapp;

import android.app.Application;
import android.content.Context;

import io.realm.Realm;

import me.brivira.sendeeapp.model.User;
import me.brivira.sendeeapp.themes.Theme;
import me.brivira.sendeeapp.themes.ThemeDescriber;

/**
 * Application singleton. Holds the current user and the colours of the current theme.
 */
public class QPApp extends Application {

    private static QPApp app;

    private User user;
    private ThemeDescriber themeDescriber;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        Realm.init(this);
    }

    public static QPApp getApp() {
        return app;
    }

    public Context getContext() {
        return getApplicationContext();
    }

    /**
     * The user set by login or registration. Until one is set, the stored user whose id is kept
     * under CURRENT_USER_ID is looked up in Realm. Null when nobody is logged in. Not named
     * getUser, which Context already declares with another return type (UserHandle).
     */
    public User getCurrentUser() {
        if (user == null) {
            long userId = PreferencesManager.getPreferences(this).getLong(PreferencesManager.PreferenceKey.CURRENT_USER_ID.toString(), -1);
            if (userId != -1) {
                user = Realm.getDefaultInstance().where(User.class).equalTo("userId", userId).findFirst();
            }
        }
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Built on first use when initTheme has not run yet, so it is never null.
     */
    public ThemeDescriber getThemeDescriber() {
        if (themeDescriber == null) {
            initTheme();
        }
        return themeDescriber;
    }

    /**
     * Reads the colours of the user's selected theme and sub-theme. Without a user the default
     * theme and the "dark" sub-theme are used, as in themes.Theme.load.
     */
    public void initTheme() {
        long themeId;
        String subThemeName;
        if (getCurrentUser() != null) {
            themeId = getCurrentUser().getSelectedTheme().getThemeId();
            subThemeName = getCurrentUser().getSelectedSubThemeName();
        } else {
            themeId = Theme.DEFAULT_THEME.getThemeId();
            subThemeName = Theme.DEFAULT_SUBTHEME_NAME;
        }
        themeDescriber = new ThemeDescriber(this, themeId, subThemeName);
        themeDescriber.parseFromFile();
    }
}
