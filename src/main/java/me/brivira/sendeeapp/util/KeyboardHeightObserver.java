package me.brivira.sendeeapp.util;

public interface KeyboardHeightObserver {

    /**
     * height in pixels, 0 when the keyboard is hidden; orientation as in Configuration.
     */
    void onKeyboardHeightChanged(int height, int orientation);
}
