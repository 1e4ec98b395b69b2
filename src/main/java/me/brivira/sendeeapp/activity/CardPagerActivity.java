/*
 * Shows the current user's own cards as swipeable CardFragment pages with a dot indicator, a close
 * button and a settings button. onCreate binds the views, applies theme colours, shows a progress
 * overlay and fires a GetOwnCards request. The outcome comes back as an EventBus event on the main
 * thread. Both success and failure rebuild the pager from the first card of the current user's
 * getOwnCards(true) and fade it in. The Realm instance opened in onCreate is held for the
 * activity's lifetime and closed in onDestroy.
 */
package me.brivira.sendeeapp.activity;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import io.realm.Realm;
import io.realm.RealmList;

import me.brivira.sendeeapp.QPApp;
import me.brivira.sendeeapp.R;
import me.brivira.sendeeapp.fragment.CardFragment;
import me.brivira.sendeeapp.model.Card;
import me.brivira.sendeeapp.network.request.GetOwnCards;
import me.brivira.sendeeapp.themes.Theme;
import me.brivira.sendeeapp.widget.CircleIndicator;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CardPagerActivity extends BaseActivity{

    private View root;
    private FrameLayout containerBtnSettings;
    private FrameLayout containerBtnClose;
    private ImageView gradient;
    private ImageView gradient2;
    private ViewPager pager;
    private CircleIndicator indicator;
    private TextView tvTitle;
    private ImageView btnClose;
    private ImageView btnSettings;
    /**
     * Replaced by a fresh CardAdapter on every fillAdapter call, so it is null until the first
     * GetOwnCards event has been handled; the settings click handler reads it.
     */
    private CardAdapter adapter;
    private FrameLayout progressbarContainer;
    private LinearLayout llSettings;
    /**
     * Opened in onCreate and closed in onDestroy; every Realm.getDefaultInstance call has to be
     * balanced by a close, so no other path should reopen or close it.
     */
    private Realm realm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_pager);
        realm = Realm.getDefaultInstance();
        root = findViewById(R.id.root);
        containerBtnClose = findViewById(R.id.containerBtnClose);
        containerBtnSettings = findViewById(R.id.containerBtnSettings);
        gradient = findViewById(R.id.gradient);
        gradient2 = findViewById(R.id.gradient2);
        pager = findViewById(R.id.pager);
        indicator = findViewById(R.id.indicator);
        tvTitle = findViewById(R.id.tvTitle);
        btnClose = findViewById(R.id.btnClose);
        btnSettings = findViewById(R.id.btnSettings);
        progressbarContainer = findViewById(R.id.progressbarContainer);
        llSettings = findViewById(R.id.llSettings);
        // Runs only after every findViewById above, since loadTheme colours and fills those views.
        loadTheme();

        // Keeps two pages on each side of the current one alive, so neighbouring CardFragments are
        // not rebuilt on every swipe.
        pager.setOffscreenPageLimit(2);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The list can be empty or null, and the guard keeps get() below from running out
                // of range.
                if(adapter.cards != null && adapter.cards.size() > 0){
                    Intent intent = new Intent(CardPagerActivity.this, CardItemVisibilitySettingsActivity.class);
                    // getCurrentItem is also the index into adapter.cards, because getItem builds
                    // page i from cards.get(i).
                    intent.putExtra("card_id", adapter.cards.get(pager.getCurrentItem()).getId());
                    startActivity(intent);
                }
            }
        });

        llSettings.setVisibility(View.GONE);

        //Get user's own cards
        progressbarContainer.setVisibility(View.VISIBLE);
        // No result is read here; the progress overlay stays up until one of the two EventBus
        // handlers below hides it.
        new GetOwnCards(QPApp.getApp().getCurrentUser()).makeRequest(CardPagerActivity.this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.close();
    }

    /**
     * Views are touched, so delivery is on the main thread; the cards are read back through
     * fillAdapter rather than taken from the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMessage(GetOwnCards.ResponseEvent event) {
        progressbarContainer.setVisibility(View.GONE);
        fillAdapter();
        animateList();
    }

    /**
     * Failure still rebuilds and shows the pager from whatever getOwnCards(true) currently
     * returns, then reports the throwable in a snackbar on root.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusFailure(GetOwnCards.FailedEvent event){
        progressbarContainer.setVisibility(View.GONE);
        fillAdapter();
        animateList();
        showErrorSnackBar(root, event.getThrowable());
    }

    /**
     * Fades the pager and settings button from alpha 0 to 1 over 250 ms; with the default
     * interpolator both sit at 0.5 at 125 ms. With no cards nothing is animated and their alpha is
     * left as it was.
     */
    private void animateList(){
        if(adapter.cards != null && adapter.cards.size() > 0){
            ValueAnimator va = ValueAnimator.ofFloat(0, 1);
            int mDuration = 250; //in millis
            va.setDuration(mDuration);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    pager.setAlpha((Float) animation.getAnimatedValue());
                    btnSettings.setAlpha((Float)animation.getAnimatedValue());
                }
            });
            va.start();
        }
    }

    private void fillAdapter(){
        // A new adapter on each call, so a second event replaces the pages instead of adding to
        // them.
        adapter = new CardAdapter(getSupportFragmentManager());
        // setData(Card) wraps this single card in a one-element list, so the pager here holds that
        // one card.
        adapter.setData(QPApp.getApp().getCurrentUser().getOwnCards(true).first());
        if(adapter.cards != null && adapter.cards.size() > 0){
            btnSettings.setVisibility(View.VISIBLE);
        }else{
            btnSettings.setVisibility(View.GONE);
        }
        pager.setAdapter(adapter);
        indicator.setViewPager(pager);
        // Registered on the new adapter so later notifyDataSetChanged calls redraw the dots.
        adapter.registerDataSetObserver(indicator.getDataSetObserver());
        // Dots appear only for more than one card, and then page 1 is selected; for example, with
        // three cards the second one is shown first.
        if(adapter.cards != null && adapter.cards.size() > 1) {
            indicator.setVisibility(View.VISIBLE);
            if(adapter.cards.size() >= 2)
                pager.setCurrentItem(1);
        }else{
            indicator.setVisibility(View.GONE);
        }
    }

    @Override
    public void loadTheme() {
        super.loadTheme();
        root.setBackgroundColor(QPApp.getApp().getThemeDescriber().color_background);
        containerBtnClose.setBackgroundColor(QPApp.getApp().getThemeDescriber().color_background);
        containerBtnSettings.setBackgroundColor(QPApp.getApp().getThemeDescriber().color_background);
        gradient.setColorFilter(QPApp.getApp().getThemeDescriber().color_background);
        gradient2.setColorFilter(QPApp.getApp().getThemeDescriber().color_background);
        indicator.setSelectedColor(QPApp.getApp().getThemeDescriber().color_primary_2);
        indicator.setUnselectedColor(QPApp.getApp().getThemeDescriber().color_complementary_1);
        // Forces the indicator to redraw with the colours just set.
        indicator.requestLayout();
        Theme.load("ic_settings.png", btnSettings);
        Theme.load("ic_close_with_bg.png", btnClose);
    }

    /**
     * Builds one CardFragment per entry of cards, passing the card and its position; getCount
     * decides how many pages the ViewPager asks for.
     */
    private class CardAdapter extends FragmentStatePagerAdapter {

        /**
         * Starts as an empty unmanaged RealmList; the RealmList overload of setData may replace it
         * with null, which getCount maps to zero pages.
         */
        private RealmList<Card> cards = new RealmList<>();

        public CardAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return CardFragment.newInstance(cards.get(position), position);
        }

        @Override
        public int getCount() {
            return cards == null? 0 : cards.size();
        }

        public void setData(Card data){
            // A fresh list each time, so the single card replaces any earlier contents instead of
            // being appended.
            this.cards = new RealmList<>();
            cards.add(data);
            notifyDataSetChanged();
        }

        public void setData(RealmList<Card> data){
            this.cards = data;
            // notifyDataSetChanged makes an attached ViewPager re-read getCount and its pages.
            notifyDataSetChanged();
        }

        /**
         * Linear search returning the index of the first card whose id equals cardId, or
         * cards.size() when none matches. For example, ids [5, 9] give 1 for 9 and 2 for 7, so
         * callers must compare the result with the size.
         */
        public int getPosition(long cardId){
            int position = 0;
            boolean found = false;
            while(position < cards.size() && !found){
                if(cards.get(position).getId() == cardId){
                    found = true;
                }else{
                    position++;
                }
            }
            return position;
        }
    }
}
