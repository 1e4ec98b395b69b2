/*
 * Edits the comment stored on one card: it reads the card from Realm using the card_id extra,
 * shows the card's comment, and sends a SetComment request with a progress overlay when the user
 * presses back, taps close or triggers an editor action. A success event returns the edited text
 * with RESULT_OK and finishes the activity. A failure hides the overlay and shows an error,
 * leaving the user on the screen.
 */
package me.brivira.sendeeapp.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import io.realm.Realm;

import me.brivira.sendeeapp.QPApp;
import me.brivira.sendeeapp.R;
import me.brivira.sendeeapp.activity.BaseActivity;
import me.brivira.sendeeapp.model.Card;
import me.brivira.sendeeapp.network.request.SetComment;
import me.brivira.sendeeapp.themes.Theme;
import me.brivira.sendeeapp.util.Util;
import me.brivira.sendeeapp.widget.FontEditText;
import me.brivira.sendeeapp.widget.FontTextView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NoteFragment extends BaseFragment {

    private View root;
    private ImageView btnClose;
    private FontTextView tvNote;
    private FontEditText etNote;
    private FrameLayout progressbarContainer;

    private Card card;
    private long cardId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // RESULT_CANCELED is the default, so the caller sees a cancel unless the success handler
        // replaces it.
        getActivity().setResult(Activity.RESULT_CANCELED);
        Realm realm = Realm.getDefaultInstance();
        // Without a card_id extra, cardId stays 0, card stays null, and the editor starts empty.
        if (getActivity().getIntent().getExtras().containsKey("card_id")){
            cardId = getActivity().getIntent().getLongExtra("card_id", 0);
            card = realm.where(Card.class).equalTo("cardId", cardId).findFirst();
        }

        View view = inflater.inflate(R.layout.fragment_note, container, false);

        root = view.findViewById(R.id.root);
        btnClose = view.findViewById(R.id.btnClose);
        tvNote = view.findViewById(R.id.tvNote);
        etNote = view.findViewById(R.id.etNote);
        progressbarContainer = view.findViewById(R.id.progressbarContainer);

        // Turning off horizontal scrolling with no line limit lets long notes wrap onto many
        // lines.
        etNote.setHorizontallyScrolling(false);
        etNote.setMaxLines(Integer.MAX_VALUE);

        // Every editor action saves, whatever its actionId, and returning true consumes it.
        etNote.setOnEditorActionListener((v, actionId, event) -> {
            saveNote();
            return true;
        });

        btnClose.setOnClickListener(v -> saveNote());

        if (card != null && card.getComment() != null)
            etNote.setText(card.getComment());
        // The card is read only before this close.
        realm.close();

        loadTheme();
        return view;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMessage(SetComment.ResponseEvent event){
        Intent intent = new Intent();
        // Returns the text now in the editor, not a value taken from the response.
        intent.putExtra("comment", etNote.getText().toString());
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusFailure(SetComment.FailedEvent event){
        progressbarContainer.setVisibility(View.GONE);
        showErrorSnackBar(root, event.getThrowable());
    }

    /**
     * Back starts a save instead of leaving; the screen closes only from the success handler.
     */
    public void onBackPressed() {
        saveNote();
    }

    @Override
    public void loadTheme() {
        super.loadTheme();
        root.setBackgroundColor(QPApp.getApp().getThemeDescriber().color_background);
        Theme.load("ic_back.png", btnClose);
    }

    private void saveNote(){
        Util.hideKeyboard(getActivity().getWindow());
        progressbarContainer.setVisibility(View.VISIBLE);
        // The cast requires the host activity to be a BaseActivity.
        new SetComment(QPApp.getApp().getCurrentUser(), cardId, etNote.getText().toString()).makeRequest((BaseActivity)getActivity());
    }
}
