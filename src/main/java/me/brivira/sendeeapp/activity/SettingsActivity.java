/*
 * Adds only a layout; EventBus registration, keyboard hiding and card broadcasts all come from
 * BaseActivity.
 */
package me.brivira.sendeeapp.activity;

import android.os.Bundle;

import me.brivira.sendeeapp.R;

/**
 * Host of SettingsFragment, placed by activity_settings.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
    }
}
