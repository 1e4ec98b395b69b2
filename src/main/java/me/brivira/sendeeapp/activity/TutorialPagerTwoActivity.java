/*
 * Shows the second tutorial as three image pages and then opens the cards settings screen with its
 * settings visible and a tutorial extra. Entering sets NEED_TO_SHOW_TUTORIAL_TWO. Finishing,
 * through the next button on the last page or a swipe past it, clears that flag and sets
 * NEED_TO_SHOW_PROFILE_SETTINGS. Back on the first page closes the task instead.
 */
package me.brivira.sendeeapp.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import me.brivira.sendeeapp.PreferencesManager;
import me.brivira.sendeeapp.R;
import me.brivira.sendeeapp.fragment.TutorialFragment;
import me.brivira.sendeeapp.widget.FontButton;

// activity for second tutorial
public class TutorialPagerTwoActivity extends BaseActivity {

    private ViewPager pager;
    private PagerAdapter adapter;
    private FontButton btnVideo;
    private FontButton btnNext;
    private View root;

    /**
     * Counts consecutive settled callbacks on the last page (index 2); the second one finishes the
     * tutorial.
     */
    private int counterPageScroll;
    /**
     * Prevents further callbacks from triggering a second finish after the first.
     */
    private boolean isLastPageSwiped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_pager);
        root = findViewById(R.id.root);
        pager = findViewById(R.id.pager);
        btnVideo = findViewById(R.id.btnVideo);
        btnNext = findViewById(R.id.btnNext);

        btnVideo.setOnClickListener(v -> openUrl("https://tutorials.example/tutorial-card-data.html"));
        btnNext.setOnClickListener(v -> handleNextAction());


        adapter = new PagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        PreferencesManager.getEditor(this).putBoolean("NEED_TO_SHOW_TUTORIAL_TWO", true).commit();
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int i, float v, int i1) {
                // The first settled call on index 2 only sets the counter to 1; a second
                // consecutive one means the user tried to swipe past the end.
                if (i == pager.getAdapter().getCount() - 1 && v == 0 && !isLastPageSwiped) {
                    if (counterPageScroll != 0) {
                        isLastPageSwiped = true;
                        handleFinishAction();
                    }
                    counterPageScroll++;
                } else {
                    // Any other position or offset resets the count to zero.
                    counterPageScroll = 0;
                }
            }

            @Override
            public void onPageSelected(int i) {
                Log.d("", "onPageScrolled: ");
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                Log.d("", "onPageScrolled: ");
            }
        });

    }

    public void setPage(int index) {
        pager.setCurrentItem(index);
    }

    public void pageLeft() {
        pager.setCurrentItem(pager.getCurrentItem() - 1);
    }

    public void pageRight() {
        pager.setCurrentItem(pager.getCurrentItem() + 1);
    }

    private void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    private void handleNextAction() {
        // Pages 0 and 1 advance; page 2 finishes.
        if (pager.getCurrentItem() != pager.getAdapter().getCount() - 1) {
            setPage(pager.getCurrentItem() + 1);
        } else {
            handleFinishAction();
        }
    }

    private void handleFinishAction() {
        // Both flags are committed synchronously before the settings screen is started.
        PreferencesManager.getEditor(this).putBoolean("NEED_TO_SHOW_TUTORIAL_TWO", false).commit();
        PreferencesManager.getEditor(this).putBoolean("NEED_TO_SHOW_PROFILE_SETTINGS", true).commit();
        Intent intent = new Intent(this, CardsSettingsActivity.class);
        // Unlike the first tutorial, this one keeps settings visible and adds show_tutorial.
        intent.putExtra("hide_settings", false);
        intent.putExtra("show_tutorial", true);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        int curr = pager.getCurrentItem();
        if (curr == 0) {
            // finishAffinity closes this activity and the ones below it with the same affinity;
            // the tutorial flag keeps the value onCreate set.
            finishAffinity();
        } else {
            setPage(curr - 1);
        }
    }

    private class PagerAdapter extends FragmentStatePagerAdapter {

        private int[] drawables = new int[]{
                R.drawable.tutorial21, R.drawable.tutorial22, R.drawable.tutorial23
        };

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // With three pages, index 1 gets false for both first and last.
            return TutorialFragment.newInstance(drawables[i], i == 0, i == drawables.length - 1);
        }

        @Override
        public int getCount() {
            return drawables.length;
        }
    }
}
