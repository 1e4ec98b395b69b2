/*
 * Loads a typeface from the app's assets under fonts/ and sets it on a TextView. It uses the
 * fontName XML attribute when one is given and the default font otherwise. If loading fails, an
 * error is logged, false is returned and the view keeps its current typeface.
 */
package me.brivira.sendeeapp.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import java.util.HashMap;

import me.brivira.sendeeapp.R;

public abstract class FontSetter {

	private static final String DEFAULT_FONT = "Antonio-Regular.ttf";
	private static HashMap<String, Typeface> fontCache = new HashMap<>();

	public static void setCustomFont(TextView textView, AttributeSet attrs) {
		TypedArray typedArray = textView.getContext()
				.obtainStyledAttributes(attrs, R.styleable.Font);
		String customFont = typedArray.getString(R.styleable.Font_fontName);
		setCustomFont(textView, customFont);
		// Recycled only after the font name has been read, since the typed array must not be used
		// after recycle.
		typedArray.recycle();
	}

	public static boolean setCustomFont(TextView textView, String TFname) {
		Typeface tf;
		try {
			String fontName = TFname == null ? DEFAULT_FONT : TFname;
			tf = Typeface.createFromAsset(textView.getContext().getAssets(), "fonts/" + fontName);

		} catch (Exception e) {
			Log.e("QuickPass: FontSetter", "TypeFace not found");
			return false;
		}
		textView.setTypeface(tf);
		return true;
	}

	private static Typeface getTypeface(String preview, Context context){

		Typeface mTypeface = fontCache.get(preview);

		if(mTypeface == null){
			try {
				mTypeface= Typeface.createFromAsset(context.getAssets(), preview);
			} catch(Exception e){
				return null;
			}

			fontCache.put(preview,mTypeface);
		}

		return mTypeface;
	}

}
