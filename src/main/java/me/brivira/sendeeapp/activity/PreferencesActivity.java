/*
 * Adds only a layout; EventBus registration, keyboard hiding and card broadcasts all come from
 * BaseActivity.
 */
package me.brivira.sendeeapp.activity;

import android.os.Bundle;

import me.brivira.sendeeapp.R;

/**
 * Host of PreferencesFragment, placed by activity_preferences.
 */
public class PreferencesActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);
    }
}
