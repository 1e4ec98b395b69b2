/*
 * Shows the registration and log-in fragments in a swipeable pager and opens it on the page chosen
 * by the launching intent. setPage is public, so other code holding the activity can switch pages.
 */
package me.brivira.sendeeapp.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import me.brivira.sendeeapp.R;
import me.brivira.sendeeapp.fragment.LoginFragment;
import me.brivira.sendeeapp.fragment.RegistrationFragment;

/**
 * Sign-up and log-in pages. The "mode" extra picks the first page: 0 = sign-up, 1 = log-in.
 */
public class AuthPagerActivity extends BaseActivity {

    private ViewPager pager;
    private PagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The card-received flag set below is read only in onResume, so setting it after this call
        // still takes effect.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_pager);

        // Turns off card-received broadcast handling for this screen.
        receiveCardReceivedBroadcast = false;

        pager = findViewById(R.id.pager);
        adapter = new PagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        // Any other value goes straight to the pager, which clamps it to the valid range, so 5
        // lands on log-in.
        setPage(getIntent().getIntExtra("mode", 0));
    }

    public void setPage(int index) {
        pager.setCurrentItem(index);
    }

    private class PagerAdapter extends FragmentStatePagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Index 0 is registration and any other index is log-in, matching the mode values 0
            // and 1.
            if (i == 0) {
                return new RegistrationFragment();
            }
            return new LoginFragment();
        }

        @Override
        public int getCount() {
            // getItem maps every index above 0 to log-in, so this count must match the pages it
            // returns.
            return 2;
        }
    }
}
