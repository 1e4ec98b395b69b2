/*
 * Creates a Snackbar the same way Snackbar.make does, then lifts the limit on message lines so
 * long text wraps in full.
 */
package me.brivira.sendeeapp.widget;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import me.brivira.sendeeapp.R;

public abstract class LongSnackBar {

	public static Snackbar make(View view, CharSequence text, int duration) {
		Snackbar snackbar = Snackbar.make(view, text, duration);
		setLong(snackbar);
		return snackbar;
	}

	public static Snackbar make(View view, int resId, int duration) {
		Snackbar snackbar = Snackbar.make(view, resId, duration);
		setLong(snackbar);
		return snackbar;
	}

	private static void setLong(Snackbar snackbar) {
		// Finds the message view by the snackbar_text id inside the Snackbar's own view.
		TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
		textView.setMaxLines(Integer.MAX_VALUE);
	}

}
