/*
 * Looks the card up in the default Realm by the id passed in and adds the settings fragment for it
 * to the container.
 */
package me.brivira.sendeeapp.activity;

import android.os.Bundle;

import io.realm.Realm;

import me.brivira.sendeeapp.R;
import me.brivira.sendeeapp.fragment.CardItemVisibilitySettingsFragment;
import me.brivira.sendeeapp.model.Card;

/**
 * Settings of one own card, looked up by the "card_id" extra.
 */
public class CardItemVisibilitySettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_item_visibility_settings);

        // Without the extra the id is -1; if no stored card has the id, findFirst returns null and
        // the fragment receives null.
        long cardId = getIntent().getLongExtra("card_id", -1);
        Card card = Realm.getDefaultInstance().where(Card.class)
                .equalTo("cardId", cardId).findFirst();

        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.container, CardItemVisibilitySettingsFragment.newInstance(card))
                .commit();
    }
}
