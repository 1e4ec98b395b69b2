/*
 * Tints a SwitchCompat's thumb and track according to its checked state. Each constructor applies
 * the default colors from resources through setColorRes, which resolves the ids with the given
 * context and passes the color ints to setColorInt. Callers can call either method later to
 * recolor the switch.
 */
package me.brivira.sendeeapp.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import me.brivira.sendeeapp.R;

public class ColorSwitch extends SwitchCompat {

	public ColorSwitch(Context context) {
		super(context);
		init(context);
	}

	public ColorSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ColorSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		setColorRes(R.color.switchThumbDisabled,
				R.color.switchThumbEnabled,
				R.color.switchTrackDisabled,
				R.color.switchTrackEnabled,
				context);
	}

	public void setColorRes(int thumbDisabled, int thumbEnabled, int trackDisabled, int trackEnabled, Context context) {
		setColorInt(
				ContextCompat.getColor(context, thumbDisabled),
				ContextCompat.getColor(context, thumbEnabled),
				ContextCompat.getColor(context, trackDisabled),
				ContextCompat.getColor(context, trackEnabled),
				context
		);
	}

	public void setColorInt(int thumbDisabled, int thumbEnabled, int trackDisabled, int trackEnabled, Context context) {

		// Spec i pairs with color i, so the first ("Disabled") color applies when the switch is
		// unchecked and the second when it is checked; the names refer to the checked state, not
		// to enabled state.
		int[][] states = new int[][]{
				new int[]{-android.R.attr.state_checked},
				new int[]{android.R.attr.state_checked},
		};

		int[] thumbColors = new int[]{
				thumbDisabled,
				thumbEnabled
		};

		int[] trackColors = new int[]{
				trackDisabled,
				trackEnabled
		};

		DrawableCompat.setTintList(DrawableCompat.wrap(getThumbDrawable()), new ColorStateList(states, thumbColors));
		DrawableCompat.setTintList(DrawableCompat.wrap(getTrackDrawable()), new ColorStateList(states, trackColors));

	}

}
