/*
 * Shows received and sent cards in a two-page pager, with two header buttons that switch pages and
 * tint the active one, and a close button that returns to MainActivity. When a SaveCardEvent
 * arrives on the main thread, its card is kept in cardToSave and a detached copy goes to
 * ContactUtil.save. The contacts result comes back through onActivityResult, which flags that card
 * as saved in Realm if the returned URI resolves to at least one row. cardToSave's id is written
 * to the saved state, so the result can still find the card after the screen is recreated.
 */
package me.brivira.sendeeapp.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.loader.content.CursorLoader;
import androidx.viewpager.widget.ViewPager;

import io.realm.Realm;

import me.brivira.sendeeapp.QPApp;
import me.brivira.sendeeapp.R;
import me.brivira.sendeeapp.fragment.ReceivedCardsFragment;
import me.brivira.sendeeapp.fragment.SentCardsFragment;
import me.brivira.sendeeapp.model.Card;
import me.brivira.sendeeapp.model.events.SaveCardEvent;
import me.brivira.sendeeapp.themes.Theme;
import me.brivira.sendeeapp.util.ContactUtil;
import me.brivira.sendeeapp.widget.FontButton;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MyCardsPagerActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "MyCardsPagerActivity";

    /**
     * onActivityResult matches this code to recognise the contacts result; it is public so other
     * classes can start that screen with the same value.
     */
    public static final int CARD_SAVED_REQUEST_CODE = 187;

    private RelativeLayout header;
    private View divider, root;
    private FontButton btnReceived, btnSent;
    private ImageView btnClose;
    private ViewPager pager;
    private PagerAdapter adapter;
    /**
     * Card whose contact save is pending. onCardSave sets it, onCreate restores it by id, and
     * onActivityResult reads its id to find the Realm record to update.
     */
    private Card cardToSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_cards);

        root = findViewById(R.id.root);
        pager = findViewById(R.id.pager);
        btnClose = findViewById(R.id.btnClose);
        btnReceived = findViewById(R.id.btnReceived);
        btnSent = findViewById(R.id.btnSent);
        header = findViewById(R.id.headerLayout);
        divider = findViewById(R.id.divider);
        // Header and divider start fully transparent and stay hidden until setAlphas fades them
        // in.
        header.setAlpha(0f);
        divider.setAlpha(0f);


        loadTheme();

        btnReceived.setOnClickListener(this);
        btnSent.setOnClickListener(this);
        btnClose.setOnClickListener(this);

        adapter = new PagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);

        // Page 0 (received) is the initial pager item, so its button starts tinted as selected and
        // unclickable.
        togglePage(btnReceived, btnSent);

        // The contacts app may answer a screen recreated while it was open.
        if (savedInstanceState != null && savedInstanceState.containsKey("card_to_save")) {
            Realm realm = Realm.getDefaultInstance();
            // The saved id is matched against the "cardId" field; if no card has that id,
            // cardToSave stays null.
            cardToSave = realm.where(Card.class).equalTo("cardId", savedInstanceState.getLong("card_to_save")).findFirst();
            realm.close();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (cardToSave != null) {
            // The id is stored only while a save is pending, so onCreate's containsKey check can
            // tell the two cases apart.
            outState.putLong("card_to_save", cardToSave.getId());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCardSave(SaveCardEvent event) {
        cardToSave = event.card;
        Realm realm = Realm.getDefaultInstance();
        // copyFromRealm gives ContactUtil an unmanaged copy, so its fields stay readable after
        // realm.close() on the next line.
        ContactUtil.save(this, realm.copyFromRealm(cardToSave));
        realm.close();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CARD_SAVED_REQUEST_CODE && resultCode == RESULT_OK) {

            Uri saved = data.getData();
            // loadInBackground runs the query synchronously on this thread; a row at moveToFirst
            // means the contact the URI points to exists.
            Cursor cursor = new CursorLoader(this, saved, null, null, null, null).loadInBackground();
            boolean allGood = cursor.moveToFirst();
            if (allGood) {
                Realm realm = Realm.getDefaultInstance();
                // The card is looked up again by id inside the transaction, because writes must go
                // through the transaction's Realm; the null check skips a card that no longer
                // exists.
                realm.executeTransaction(transactionRealm -> {
                    Card card = transactionRealm.where(Card.class).equalTo("cardId", cardToSave.getId()).findFirst();
                    if (card != null) {
                        card.setSaved(true);
                        card.setExistingInContacts(true);
                        card.setSaveChecked(true);
                    }
                });
                realm.close();
            }
            cursor.close();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnClose:
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.slide_to_top);
                break;

            case R.id.btnSent:
                // getCount always returns 2, so this check always passes.
                if (adapter.getCount() > 0) {
                    togglePage(btnSent, btnReceived);
                    // Index 1 is SentCardsFragment in PagerAdapter.getItem.
                    pager.setCurrentItem(1);
                }
                break;

            case R.id.btnReceived:
                if (adapter.getCount() > 0) {
                    togglePage(btnReceived, btnSent);
                    pager.setCurrentItem(0);
                }
                break;
        }

    }

    /**
     * Making the selected button unclickable means tapping the active tab again does nothing. Both
     * backgrounds are tinted with SRC_ATOP, so the theme colour follows the drawable's shape:
     * primary for the selected button, the text variant for the other.
     */
    private void togglePage(Button selected, Button disabled) {
        selected.setClickable(false);
        disabled.setClickable(true);

        selected.getBackground()
                .setColorFilter(QPApp.getApp().getThemeDescriber().color_primary_2, PorterDuff.Mode.SRC_ATOP);
        disabled.getBackground()
                .setColorFilter(QPApp.getApp().getThemeDescriber().color_text_vari_2, PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public void loadTheme() {
        super.loadTheme();
        root.setBackgroundColor(QPApp.getApp().getThemeDescriber().color_background);
        Theme.load("ic_close_with_bg.png", btnClose);
    }

    /**
     * Fades header, divider and pager to full opacity; the header and divider are not visible
     * until this runs.
     */
    public void setAlphas() {

        header.animate().alpha(1.f);
        divider.animate().alpha(1.f);
        pager.animate().alpha(1f);
    }

    @Override
    public void onBackPressed() {
        // The transition is set before super.onBackPressed finishes the activity, so leaving this
        // way plays the same fade and slide animation as the close button.
        overridePendingTransition(R.anim.fade_in, R.anim.slide_to_top);
        super.onBackPressed();
    }

    /**
     * FragmentStatePagerAdapter asks getItem for a fragment each time it needs one, and each call
     * builds a new instance: position 0 gives received cards and any other position gives sent
     * cards.
     */
    private class PagerAdapter extends FragmentStatePagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return new ReceivedCardsFragment();
            }
            return new SentCardsFragment();
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
