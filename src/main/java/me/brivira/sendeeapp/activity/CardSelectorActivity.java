/*
 * Hosts a CardSelectorFragment and handles the result of the request made with
 * MyCardsPagerActivity.CARD_SAVED_REQUEST_CODE. In this class the send type read from the intent
 * only chooses the closing animation. When that request returns a contact Uri with at least one
 * row, the card described by the JSON under the CARD_INFO preference is looked up in Realm and
 * flagged as saved and present in contacts. The activity then finishes.
 */
package me.brivira.sendeeapp.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.loader.content.CursorLoader;

import com.google.gson.Gson;

import io.realm.Realm;

import me.brivira.sendeeapp.PreferencesManager;
import me.brivira.sendeeapp.QPApp;
import me.brivira.sendeeapp.R;
import me.brivira.sendeeapp.fragment.CardSelectorFragment;
import me.brivira.sendeeapp.model.Card;

public class CardSelectorActivity extends BaseActivity {

    public static final int SEND_TYPE_EMAIL = 1;
    public static final int SEND_TYPE_APP = 2;
    public static final int SEND_TYPE_APP_FROM_NOTIFICATION = 3;

    private View root;
    private int sendType;
    private CardSelectorFragment cardSelectorFragment;
    private Card cardToSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_card_selector);

        // A missing extra defaults to SEND_TYPE_EMAIL, which also selects the fade and slide-down
        // exit in finish.
        sendType = getIntent().getIntExtra("send_type", SEND_TYPE_EMAIL);

        root = findViewById(R.id.root);
        // Looked up right after setContentView; onBackPressed dereferences it without a null
        // check.
        cardSelectorFragment = (CardSelectorFragment)getSupportFragmentManager().findFragmentById(R.id.fragment);
        hideKeyboardOnClick = false;
    }

    @Override
    public void onBackPressed() {
        // Back only acts when the fragment returns true: MainActivity is brought forward with
        // CLEAR_TOP and this activity finishes. Otherwise nothing more happens here.
        if(cardSelectorFragment.onBackPressed()){
            Intent intent = new Intent(CardSelectorActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // overridePendingTransition has to follow super.finish() to replace the exit animation;
        // other send types keep the default one.
        if(sendType == SEND_TYPE_EMAIL)
            overridePendingTransition(R.anim.fade_in, R.anim.slide_to_bottom);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void loadTheme() {
        super.loadTheme();
        root.setBackgroundColor(QPApp.getApp().getThemeDescriber().color_background);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == MyCardsPagerActivity.CARD_SAVED_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // The card comes from the CARD_INFO preference as JSON rather than from the
                // returned Intent, which only supplies the contact Uri.
                cardToSave = new Gson().fromJson(PreferencesManager.getPreferences(QPApp.getApp().getContext()).getString(PreferencesManager.PreferenceKey.CARD_INFO.toString(), ""), Card.class);
                Uri contactUri = data.getData();
                CursorLoader loader = new CursorLoader(this, contactUri, null, null, null, null);
                Cursor cursor = loader.loadInBackground();
                // Only a Uri that resolves to at least one row marks the card; the cursor is
                // closed either way.
                if(cursor.moveToFirst()){
                    Realm realm = Realm.getDefaultInstance();
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            // Matches on the cardId field; if no stored card matches, the database
                            // is left unchanged.
                            Card item = realm.where(Card.class).equalTo("cardId", Long.valueOf(cardToSave.getId())).findFirst();
                            if(item != null){
                                item.setSaved(true);
                                item.setExistingInContacts(true);
                                item.setSaveChecked(true);
                            }
                        }
                    });
                    // This instance is local to the method and closed right after the transaction.
                    realm.close();
                }
                cursor.close();
            }
            // Finishes for any result code of this request, cancellation included.
            finish();
        }
    }
}
