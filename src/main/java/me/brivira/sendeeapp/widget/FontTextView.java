/*
 * A TextView that applies the custom font from its XML attributes. When fit is on, it shrinks its
 * text on each draw until the text takes no more height than one line at the original size.
 * Heights are found by measuring a throwaway TextView with the same typeface, so this view's own
 * layout is not used for the test.
 */
package me.brivira.sendeeapp.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import me.brivira.sendeeapp.util.Util;

/**
 * FontTextView is a wrapper of TextView,
 * applying a custom font from the assets
 */
public class FontTextView extends AppCompatTextView {
	private boolean fit = false;

	/**
	 * Text size in pixels, taken at construction or from setOriginalTextSize. Every fit pass
	 * starts from this value, not from the already shrunk size.
	 */
	private int originalTextSize;

	public FontTextView(Context context) {
		super(context);
		originalTextSize = (int) getTextSize();
	}

	public FontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		originalTextSize = (int) getTextSize();

		FontSetter.setCustomFont(this, attrs);
	}

	public FontTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		originalTextSize = (int) getTextSize();

		FontSetter.setCustomFont(this, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if (fit) {

			int textSize = getSuitableTextSize(getWidth());

			Log.i("IZEEE", "TV text size: " + textSize + ", width: " + getWidth());

			// getSuitableTextSize works in pixels, while setTextSize(float) takes sp, hence the
			// conversion.
			setTextSize(Util.convertPixelsToSp(textSize, getContext()));

		}

		super.onDraw(canvas);
	}

	/**
	 * The argument is in sp, as setTextSize(float) expects; the stored value is read back in
	 * pixels.
	 */
	public void setOriginalTextSize(float originalTextSize) {
		setTextSize(originalTextSize);
		this.originalTextSize = (int) getTextSize();
	}

	public int getSuitableTextSize(int width) {
		int maxHeight = 0, height = 0, textSize = 0;

		//Height of a single line, measured with "0"
		maxHeight = getHeight(getContext(), "0", originalTextSize, width, getTypeface(), 0);

		height = getHeight(getContext(), getText(), originalTextSize, width, getTypeface(), 0);

		textSize = originalTextSize;

		// Shrinking stops near half the original size, 2 px per step. For example, 40 px tries 38,
		// 36 and so on, and ends at 20 at the latest. With an odd size such as 41 the floor is 20,
		// and the last step can reach 19.
		int minTextSize = (int) (textSize * 0.5);

		Log.i("IZEEE", "Original text size: " + textSize);

		while (height > maxHeight && textSize > minTextSize) {
			textSize -= 2;
			height = getHeight(getContext(), getText(), textSize, width, getTypeface(), 0);
		}

		return textSize;
	}

	private int getHeight(Context context, CharSequence text, int textSize, int deviceWidth, Typeface typeface, int padding) {

		@SuppressLint("DrawAllocation") TextView textView = new TextView(context);
		// Set the text view properties that affect its height.
		textView.setPadding(padding, 0, padding, 0);
		textView.setTypeface(typeface);
		textView.setText(text, TextView.BufferType.SPANNABLE);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

		// The width is an upper bound and the height is left free, so the measured height grows
		// with the number of wrapped lines.
		int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(deviceWidth, View.MeasureSpec.AT_MOST);
		int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

		textView.measure(widthMeasureSpec, heightMeasureSpec);

		return textView.getMeasuredHeight();
	}

	public void setCustomFont(String TFname) {
		FontSetter.setCustomFont(this, TFname);
	}

	public void setFit(Boolean fit) {
		this.fit = fit;
	}

	private void shrinkToFit() {
		int viewHeight = this.getHeight();
		int numLines = this.getLineCount();

		Rect r = new Rect();

		this.getLineBounds(0, r);

		int unitHeight = this.getLineBounds(numLines - 1, r);

		float textSize = this.getTextSize();
		if (unitHeight > viewHeight) {
			if (textSize >= 8) {
				this.setTextSize(textSize - 2.0f);
				shrinkToFit();
			}
		}
	}
}
