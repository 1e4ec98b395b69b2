package me.brivira.sendeeapp.util;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns a fling into the direction it mostly went and hands that to onSwipe.
 */
public abstract class SwipeDetector extends GestureDetector.SimpleOnGestureListener {

    public enum Direction {
        up,
        down,
        left,
        right
    }

    /**
     * Returns true when the swipe was used.
     */
    public abstract boolean onSwipe(Direction direction);

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 == null) {
            return false;
        }
        float dx = e2.getX() - e1.getX();
        float dy = e2.getY() - e1.getY();
        if (Math.abs(dx) > Math.abs(dy)) {
            return onSwipe(dx > 0 ? Direction.right : Direction.left);
        }
        return onSwipe(dy > 0 ? Direction.down : Direction.up);
    }
}
