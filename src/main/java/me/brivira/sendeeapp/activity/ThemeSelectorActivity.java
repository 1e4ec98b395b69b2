/*
 * Adds only a layout to BaseActivity, which supplies EventBus registration, keyboard hiding and
 * the card-received receiver.
 */
package me.brivira.sendeeapp.activity;

import android.os.Bundle;

import me.brivira.sendeeapp.R;

/**
 * Host of ThemeSelectorFragment, placed by activity_theme_selector.
 */
public class ThemeSelectorActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme_selector);
    }
}
