/*
 * Hosts CardsSettingsFragment and resizes the root view so that it ends at the top of the soft
 * keyboard. A KeyboardHeightProvider reports height changes to onKeyboardHeightChanged. That
 * method sets the root height and asks the fragment to scroll whenever the keyboard is up. Back
 * presses are also handed to the fragment.
 */
package me.brivira.sendeeapp.activity;

import android.os.Bundle;

import me.brivira.sendeeapp.R;
import me.brivira.sendeeapp.fragment.CardsSettingsFragment;
import me.brivira.sendeeapp.util.KeyboardHeightObserver;
import me.brivira.sendeeapp.util.KeyboardHeightProvider;
import me.brivira.sendeeapp.util.Util;

public class CardsSettingsActivity extends BaseActivity implements KeyboardHeightObserver {

    private CardsSettingsFragment fragment;
    private KeyboardHeightProvider keyboardProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cards_settings);

        keyboardProvider = new KeyboardHeightProvider(findViewById(android.R.id.content));
        // Started through post so it runs after onCreate has returned and the content view is
        // attached.
        findViewById(R.id.root).post(() -> {
            keyboardProvider.start();
        });
        keyboardProvider.setKeyboardHeightObserver(this);
        // The fragment is added only on a fresh start, so recreation doesn't stack a second copy
        // over the restored one.
        if (savedInstanceState == null) {
            fragment = CardsSettingsFragment.newInstance(getIntent().getBooleanExtra("hide_settings", false), getIntent().getBooleanExtra("show_tutorial", false));
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        } else {
            // Recreated: the fragment manager has restored the fragment.
            fragment = (CardsSettingsFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops keyboard reporting before the activity is torn down.
        keyboardProvider.close();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so leaving the screen is left to the fragment.
        fragment.onBackPressed();
    }

    @Override
    public void onKeyboardHeightChanged(int height, int orientation) {
        if (height < 0) {
            height = 0;
        }
        int screenHeight;
        // Example: a screen height of 2000 px with an 800 px keyboard gives a 1200 px root. With
        // the keyboard hidden, the root gets 2000 plus the navigation bar height.
        screenHeight = Util.getScreenSize(this)[1] - height;
        if (height == 0) {
            // 0 when the display has no navigation bar.
            int navigationBarHeight = CardsSettingsFragment.getNavigationBarHeight();

            screenHeight += navigationBarHeight;
        }

        if(height > 0){
            fragment.scrollToBottomIfHeaderFocused();
        }

        findViewById(R.id.root).getLayoutParams().height = screenHeight;
        findViewById(R.id.root).requestLayout();
    }
}
