package me.brivira.sendeeapp;

import android.view.View;

/**
 * One focus listener shared by every edit field of the card settings screen. Each focus change,
 * gained or lost, is passed on to the screen's callback.
 */
public class CardsSettingsFocusChangeListener implements View.OnFocusChangeListener {

    private static CardsSettingsFocusChangeListener instance;

    private FocusChangedListener focusChangedListener;

    public static CardsSettingsFocusChangeListener getInstance() {
        if (instance == null) {
            instance = new CardsSettingsFocusChangeListener();
        }
        return instance;
    }

    /**
     * Replaces any earlier callback.
     */
    public void setFocusChangedListener(FocusChangedListener focusChangedListener) {
        this.focusChangedListener = focusChangedListener;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (focusChangedListener != null) {
            focusChangedListener.onFocusChanged();
        }
    }

    public interface FocusChangedListener {
        void onFocusChanged();
    }
}
