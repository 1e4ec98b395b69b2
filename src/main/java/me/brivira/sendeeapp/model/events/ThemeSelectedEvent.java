/*
 * Immutable pair of a theme and a sub-theme string; both are set once in the constructor and
 * returned unchanged by the getters.
 */
package me.brivira.sendeeapp.model.events;

import me.brivira.sendeeapp.model.Theme;

public class ThemeSelectedEvent {
    private Theme theme;
    private String subTheme;

    public ThemeSelectedEvent(Theme theme, String subTheme) {
        this.theme = theme;
        this.subTheme = subTheme;
    }

    public Theme getTheme() {
        return theme;
    }

    public String getSubTheme() {
        return subTheme;
    }
}
