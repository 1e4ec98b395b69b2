package me.brivira.sendeeapp.util;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Measures the soft keyboard as the part of the screen below the window's visible frame. The
 * observer hears only changes, so it may resize views in its callback.
 */
public class KeyboardHeightProvider implements ViewTreeObserver.OnGlobalLayoutListener {

    private View parent;
    private KeyboardHeightObserver observer;
    private int keyboardHeight = -1;

    public KeyboardHeightProvider(View parent) {
        this.parent = parent;
    }

    public void start() {
        parent.getViewTreeObserver().addOnGlobalLayoutListener(this);
        onGlobalLayout();
    }

    public void close() {
        parent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        observer = null;
    }

    public void setKeyboardHeightObserver(KeyboardHeightObserver observer) {
        this.observer = observer;
    }

    @Override
    public void onGlobalLayout() {
        Rect rect = new Rect();
        parent.getWindowVisibleDisplayFrame(rect);
        int height = Util.getScreenSize(parent.getContext())[1] - rect.bottom;
        if (height != keyboardHeight) {
            keyboardHeight = height;
            if (observer != null) {
                observer.onKeyboardHeightChanged(height, parent.getResources().getConfiguration().orientation);
            }
        }
    }
}
