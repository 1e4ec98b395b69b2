/*
 * Shows the third tutorial as nine image pages and then returns to MainActivity. The
 * NEED_TO_SHOW_TUTORIAL_THREE flag is set on entry and cleared in handleSkipAction. Every
 * in-screen exit goes through handleSkipAction: the button, which is relabelled to skip; a swipe
 * past the last page; and back on the first page.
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

// activity for third tutorial
public class TutorialPagerThreeActivity extends BaseActivity {

    private ViewPager pager;
    private PagerAdapter adapter;
    private FontButton btnVideo;
    private FontButton btnSkip;
    private View root;
    /**
     * Uses the same last-page swipe detection as the other tutorials: it counts consecutive
     * settled callbacks on page index 8.
     */
    private int counterPageScroll;
    /**
     * Set once a swipe has triggered the skip, so later callbacks do not repeat it.
     */
    private boolean isLastPageSwiped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_pager);
        root = findViewById(R.id.root);
        pager = findViewById(R.id.pager);
        btnVideo = findViewById(R.id.btnVideo);
        // Reuses the shared layout's next button, but here it skips at once instead of advancing.
        btnSkip = findViewById(R.id.btnNext);
        btnSkip.setText("Skip");

        btnVideo.setOnClickListener(v -> openUrl("https://tutorials.example/tutorial-use.html"));
        btnSkip.setOnClickListener(v -> handleSkipAction());


        adapter = new PagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        // Marked as pending on entry; handleSkipAction clears it, so it stays set only if the
        // screen closes some other way.
        PreferencesManager.getEditor(this).putBoolean("NEED_TO_SHOW_TUTORIAL_THREE", true).commit();
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int i, float v, int i1) {
                // Index 8 at offset 0 on two consecutive calls counts as a swipe past the end; the
                // first call, on arrival, only sets the counter to 1.
                if (i == pager.getAdapter().getCount() - 1 && v == 0 && !isLastPageSwiped) {
                    if (counterPageScroll != 0) {
                        isLastPageSwiped = true;
                        handleSkipAction();
                    }
                    counterPageScroll++;
                } else {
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

    /**
     * FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity in the task to the front and removes
     * the activities above it.
     */
    private void handleSkipAction() {
        PreferencesManager.getEditor(this).putBoolean("NEED_TO_SHOW_TUTORIAL_THREE", false).commit();
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        Log.d("", "onBackPressed: ");
        int curr = pager.getCurrentItem();
        // Unlike the other tutorials, back on the first page skips the tutorial and clears its
        // flag instead of closing the task.
        if (curr == 0) {
            handleSkipAction();
        } else {
            setPage(curr - 1);
        }
    }

    private class PagerAdapter extends FragmentStatePagerAdapter {

        private int[] drawables = new int[]{
                R.drawable.tutorial31, R.drawable.tutorial32, R.drawable.tutorial33, R.drawable.tutorial34, R.drawable.tutorial35,
                R.drawable.tutorial36, R.drawable.tutorial37, R.drawable.tutorial38, R.drawable.tutorial39
        };

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // For example, index 0 gets first as true and last as false, and index 8 gets false
            // and true.
            return TutorialFragment.newInstance(drawables[i], i == 0, i == drawables.length - 1);
        }

        @Override
        public int getCount() {
            return drawables.length;
        }
    }
}
