package me.brivira.sendeeapp.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * FontButton is a wrapper of Button,
 * applying a custom font from the assets
 */
public class FontButton extends AppCompatButton {

    public FontButton(Context context) {
        super(context);
    }

    public FontButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        FontSetter.setCustomFont(this, attrs);
    }

    public FontButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        FontSetter.setCustomFont(this, attrs);
    }
}
