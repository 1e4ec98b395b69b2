/*
 * Edits a card's name in a list with a header and a save footer. It works on a detached Realm
 * copy, so changes stay on the fragment's object until a save request is sent. Saving shows a
 * progress overlay and sends SetCardData. Two pairs of flags track the card-data and
 * item-visibility saves. Each response handler finishes the activity only when the other save is
 * marked done and not failed; any error hides the overlay and shows a snackbar. Coming back from
 * field editing reloads the user's own cards and replaces the copy.
 */
package me.brivira.sendeeapp.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import io.realm.Realm;

import me.brivira.sendeeapp.QPApp;
import me.brivira.sendeeapp.R;
import me.brivira.sendeeapp.activity.BaseActivity;
import me.brivira.sendeeapp.adapter.CardVisibilitySettingsListAdapter;
import me.brivira.sendeeapp.model.Card;
import me.brivira.sendeeapp.network.request.GetOwnCards;
import me.brivira.sendeeapp.network.request.SaveCardItemsVisibility;
import me.brivira.sendeeapp.network.request.SetCardData;
import me.brivira.sendeeapp.themes.Theme;
import me.brivira.sendeeapp.util.Util;
import me.brivira.sendeeapp.widget.FontButton;
import me.brivira.sendeeapp.widget.FontEditText;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CardItemVisibilitySettingsFragment extends BaseFragment {
    private static final int EDIT_FIELDS_REQUEST_CODE = 75;
    private View root;
    private ImageView btnClose;
    private RecyclerView list;
    private CardVisibilitySettingsListAdapter adapter;
    private Card card;
    private FontButton btnSave;
    private FontEditText etCardName;
    private ImageView ivCardNameBg;
    private FrameLayout progressbarContainer;

    /**
     * Set to true when saving starts and by each visibility response; SetCardData success requires
     * it, together with no item failure, before finishing.
     */
    private boolean dataItemsSaved = true;
    /**
     * Set to false when saving starts and when a SetCardData response arrives; a visibility
     * response finishes the activity only while it is true.
     */
    private boolean cardDataSaved = false;

    private boolean dataItemsSavingFailed = false;
    private boolean cardDataSavingFailed = false;

    public static CardItemVisibilitySettingsFragment newInstance(Card card) {
        CardItemVisibilitySettingsFragment fragment = new CardItemVisibilitySettingsFragment();
        // The copy is not managed by Realm, so setCardName in the save handler changes only this
        // object, not the stored card.
        fragment.card = Realm.getDefaultInstance().copyFromRealm(card);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the copy set in newInstance is gone, so it is made again from the card
        // stored under the id that onSaveInstanceState kept in "card_id".
        if (savedInstanceState != null && savedInstanceState.containsKey("card_id")) {
            card = Realm.getDefaultInstance().copyFromRealm(Realm.getDefaultInstance().where(Card.class).equalTo("cardId", savedInstanceState.getLong("card_id")).findFirst());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("card_id", card.getId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_card_item_visibility_settings, container, false);
        root = view.findViewById(R.id.root);
        list = view.findViewById(R.id.list);
        btnClose = view.findViewById(R.id.btnClose);
        progressbarContainer = view.findViewById(R.id.progressbarContainer);
        loadTheme();

        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new CardVisibilitySettingsListAdapter();
        adapter.setHeaderView(getHeaderView());
        adapter.setFooterView(getFooterView());
        list.setAdapter(adapter);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reacts to any result code from field editing. The progress overlay stays until a
        // GetOwnCards response or failure event hides it.
        if (requestCode == EDIT_FIELDS_REQUEST_CODE) {
            progressbarContainer.setVisibility(View.VISIBLE);
            GetOwnCards getOwnCards = new GetOwnCards(QPApp.getApp().getCurrentUser());
            getOwnCards.makeRequest((BaseActivity) getActivity());
        }
    }

    /**
     * Replaces the copy with a fresh detached copy of whichever of the user's cards has the same
     * id. If none match, the old copy stays; either way the overlay is hidden.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMessage(GetOwnCards.ResponseEvent event) {
        if (QPApp.getApp().getCurrentUser().getCardA() != null && QPApp.getApp().getCurrentUser().getCardA().getId() == card.getId())
            card = Realm.getDefaultInstance().copyFromRealm(QPApp.getApp().getCurrentUser().getCardA());
        if (QPApp.getApp().getCurrentUser().getCardB() != null && QPApp.getApp().getCurrentUser().getCardB().getId() == card.getId())
            card = Realm.getDefaultInstance().copyFromRealm(QPApp.getApp().getCurrentUser().getCardB());
        if (QPApp.getApp().getCurrentUser().getCardC() != null && QPApp.getApp().getCurrentUser().getCardC().getId() == card.getId())
            card = Realm.getDefaultInstance().copyFromRealm(QPApp.getApp().getCurrentUser().getCardC());
        progressbarContainer.setVisibility(View.GONE);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusFailure(GetOwnCards.FailedEvent event) {
        progressbarContainer.setVisibility(View.GONE);
        showErrorSnackBar(root, event.getThrowable());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMessage(SaveCardItemsVisibility.ResponseEvent event) {
        dataItemsSaved = true;
        // A response that arrives can still carry an error in its body, handled like a failure but
        // with a generic message.
        if (!event.getResponse().body().hasError()) {
            if (cardDataSaved && !cardDataSavingFailed) {
                getActivity().finish();
            }
        } else {
            // Hides the overlay only while the card-data save is marked done; otherwise the
            // overlay is left showing.
            if (cardDataSaved)
                progressbarContainer.setVisibility(View.GONE);
            Snackbar.make(root, R.string.something_went_wrong, Snackbar.LENGTH_LONG).show();
            dataItemsSavingFailed = true;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusFailure(SaveCardItemsVisibility.FailedEvent event) {
        dataItemsSavingFailed = true;
        progressbarContainer.setVisibility(View.GONE);
        showErrorSnackBar(root, event.getThrowable());
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMessage(SetCardData.ResponseEvent event) {
        // Clears cardDataSaved before checking the body, so a visibility response after this point
        // never finishes the activity.
        cardDataSaved = false;
        if (!event.getResponse().body().hasError()) {
            // Finishes only when the visibility save is marked done and has not failed.
            if (dataItemsSaved && !dataItemsSavingFailed)
                getActivity().finish();
        } else {
            if (dataItemsSaved)
                progressbarContainer.setVisibility(View.GONE);
            cardDataSavingFailed = true;
            Snackbar.make(root, R.string.something_went_wrong, Snackbar.LENGTH_LONG).show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusFailure(SetCardData.FailedEvent event) {
        cardDataSavingFailed = true;
        progressbarContainer.setVisibility(View.GONE);
        showErrorSnackBar(root, event.getThrowable());
    }


    private View getHeaderView() {
        View headerView = LayoutInflater.from(getContext()).inflate(R.layout.view_card_name, list, false);
        etCardName = headerView.findViewById(R.id.etCardName);
        // Replaces the btnClose found in onCreateView with the header's button, which Theme.load
        // then styles.
        btnClose = headerView.findViewById(R.id.btnClose);
        ivCardNameBg = headerView.findViewById(R.id.ivCardNameBg);

        headerView.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        // Leaves the field empty when the card has no name.
        if (card.getCardName() != null)
            etCardName.setText(card.getCardName());

        ivCardNameBg.setColorFilter(QPApp.getApp().getThemeDescriber().color_complementary_2);

        Theme.load("ic_close.png", btnClose);

        return headerView;
    }

    private View getFooterView() {
        View footerView = LayoutInflater.from(getContext()).inflate(R.layout.view_card_options_list_bottom, list, false);

        btnSave = footerView.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the keyboard and shows the overlay before the request. The name is written
                // to the copy and also passed to SetCardData, with an empty string as the last
                // argument.
                Util.hideKeyboard(getActivity().getWindow());
                progressbarContainer.setVisibility(View.VISIBLE);
                card.setCardName(etCardName.getText().toString());

                // Resets the flags for this save, but the failure flags keep any value from an
                // earlier attempt.
                dataItemsSaved = true;
                cardDataSaved = false;

                SetCardData setCardData = new SetCardData(QPApp.getApp().getCurrentUser(), card, etCardName.getText().toString(), "");
                setCardData.makeRequest((BaseActivity) getActivity());
            }
        });

        return footerView;
    }

    @Override
    public void loadTheme() {
        super.loadTheme();
        root.setBackgroundColor(QPApp.getApp().getThemeDescriber().color_background);
    }


}
