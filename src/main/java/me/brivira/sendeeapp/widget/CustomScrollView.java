package me.brivira.sendeeapp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * ScrollView whose scrolling can be switched off at runtime.
 */
public class CustomScrollView extends ScrollView {

	private boolean mScrollable = true;
	private GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;

	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setFadingEdgeLength(0);
	}

	public void setScrollingEnabled(boolean enabled) {
		mScrollable = enabled;
	}

	public boolean isScrollable() {
		return mScrollable;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			// Returning false on ACTION_DOWN leaves the gesture unclaimed, so this view gets no
			// further events from it.
			case MotionEvent.ACTION_DOWN:
				// if we can scroll pass the event to the superclass
				if (mScrollable) return super.onTouchEvent(ev);
				// otherwise consume nothing
				return mScrollable;
			default:
				return super.onTouchEvent(ev);
		}
	}

	/**
	 * Not intercepting lets child views keep every touch.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Don't do anything with intercepted touch events if
		// we are not scrollable
		if (!mScrollable) return false;
		else return super.onInterceptTouchEvent(ev);
	}

}
