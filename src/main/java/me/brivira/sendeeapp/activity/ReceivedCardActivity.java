/*
 * Shows one card, found in Realm by the "card_id" extra, inside a CardFragment added to the
 * container, over the theme's background colour.
 */
package me.brivira.sendeeapp.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import io.realm.Realm;

import me.brivira.sendeeapp.QPApp;
import me.brivira.sendeeapp.R;
import me.brivira.sendeeapp.fragment.CardFragment;
import me.brivira.sendeeapp.model.Card;

public class ReceivedCardActivity extends BaseActivity implements View.OnClickListener {

    private FrameLayout container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_received_card);

        container = findViewById(R.id.container);

        loadTheme();

        Bundle extras = getIntent().getExtras();
        // getLong gives 0 when the extra is missing; if no card matches, findFirst returns null
        // and that null is passed on to CardFragment.newInstance.
        long cardId = extras.getLong("card_id");
        Card card = Realm.getDefaultInstance().where(Card.class)
                .equalTo("cardId", cardId).findFirst();

        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.container, CardFragment.newInstance(card, -1))
                .commit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnClose: {
                finish();
                break;
            }
        }
    }

    @Override
    public void loadTheme() {
        super.loadTheme();
        // Paints the container, which holds the card fragment, with the theme's background colour.
        container.setBackgroundColor(QPApp.getApp().getThemeDescriber().color_background);
    }
}
