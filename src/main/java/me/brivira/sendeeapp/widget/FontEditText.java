/*
 * An EditText that applies the custom font named in its XML attributes, keeps the keyboard's
 * action key, and records its own text watchers so all of them can be removed at once. The
 * one-argument constructor applies no font. hideKeyboard closes the soft keyboard for this view's
 * window.
 */
package me.brivira.sendeeapp.widget;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayList;

/**
 * FontEditText is a wrapper of EditText,
 * applying a custom font from the assets.
 */
public class FontEditText extends AppCompatEditText {
	
	private ArrayList<TextWatcher> textWatchers = new ArrayList<>();
	
	public FontEditText(Context context) {
		super(context);
	}
	
	public FontEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		FontSetter.setCustomFont(this, attrs);
	}
	
	public FontEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		FontSetter.setCustomFont(this, attrs);
	}
	
	@Override
	public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
		InputConnection conn = super.onCreateInputConnection(editorInfo);
		// The low byte holds the editor action. It is a number, not a set of bits, so only DONE
		// itself matches; NEXT, GO or SEARCH stay as they are.
		int imeActions = editorInfo.imeOptions & EditorInfo.IME_MASK_ACTION;
		
		if (imeActions == EditorInfo.IME_ACTION_DONE) {
			editorInfo.imeOptions ^= imeActions;
			editorInfo.imeOptions |= EditorInfo.IME_ACTION_DONE;
		}
		// The platform sets this flag on multi-line fields; clearing it lets the keyboard show the
		// editor action in place of Enter.
		if ((editorInfo.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
			editorInfo.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
		}
		return conn;
	}
	
	@Override
	public void addTextChangedListener(TextWatcher listener){
		super.addTextChangedListener(listener);
		
		// Field initializers run after the superclass constructor, so if that constructor adds a
		// watcher, the list is still null at this point.
		if(textWatchers == null) textWatchers = new ArrayList<>();
		
		textWatchers.add(listener);
		
	}
	
	@Override
	public void removeTextChangedListener(TextWatcher listener){
		super.removeTextChangedListener(listener);
		
		if(textWatchers == null) textWatchers = new ArrayList<>();
		
		textWatchers.remove(listener);
		
	}
	
	public void removeAllTextChangedListener(){
		if(textWatchers == null) textWatchers = new ArrayList<>();
		
		// Calls super directly so the list is not changed while it is being iterated; it is
		// cleared once after the loop.
		for(TextWatcher textWatcher: textWatchers){
			super.removeTextChangedListener(textWatcher);
		}
		
		textWatchers.clear();
		
	}
	
	
	public void setCustomFont(String TFname) {
		FontSetter.setCustomFont(this, TFname);
	}
	
	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindowToken(), 0);
	}
	
}
