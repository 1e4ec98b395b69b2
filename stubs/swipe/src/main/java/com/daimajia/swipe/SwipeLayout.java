// Stand-in for the swipe-to-reveal row com.daimajia.swipe.SwipeLayout, which no package registry
// serves: a FrameLayout whose top child slides aside to show the first child beneath it.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The last child is the surface and the first child the view beneath it. A swipe to the left
 * opens the row, by moving the surface left by the width of the view beneath; a swipe to the
 * right closes it. Each step calls the listeners.
 */
public class SwipeLayout extends FrameLayout {

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private final List<SwipeListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private boolean opened;
    private float downX;
    private long downTime;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    public void open() {
        if (!opened) move(true);
    }

    public void close() {
        if (opened) move(false);
    }

    private void move(boolean open) {
        View surface = getChildAt(getChildCount() - 1);
        int offset = open && getChildCount() > 1 ? -getChildAt(0).getWidth() : 0;
        for (SwipeListener l : listeners) if (open) l.onStartOpen(this); else l.onStartClose(this);
        opened = open;
        if (surface != null) surface.setTranslationX(offset);
        for (SwipeListener l : listeners) l.onUpdate(this, offset, 0);
        for (SwipeListener l : listeners) if (open) l.onOpen(this); else l.onClose(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downTime = event.getEventTime();
        }
        // Only a sideways drag is taken from the children; taps still reach them.
        return event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - downX) > touchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downTime = event.getEventTime();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - downX;
            float xvel = dx * 1000f / Math.max(1, event.getEventTime() - downTime);
            if (Math.abs(dx) > touchSlop) {
                for (SwipeListener l : listeners) l.onHandRelease(this, xvel, 0);
                if (dx < 0) open(); else close();
            } else if (isClickable()) {
                performClick();
            }
        }
        return true;
    }
}
