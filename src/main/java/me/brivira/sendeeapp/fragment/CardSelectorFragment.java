/*
 * This fragment lets the user pick one of their own cards (slots A, B and C) and send it, either
 * by email to a typed address or in-app to another user, including a reply to a card that arrived
 * through a notification. onCreateView reads the launch intent extras, sets up the views for the
 * send type and starts network requests for the own cards and, depending on the mode, the
 * recipient's data and the received card. Results arrive as EventBus events handled on the main
 * thread. The own-cards response copies the cards into cardA/B/C and selects cardA, and
 * fillSlidingView builds the sliding panel for the selected card. onSend then issues SendEmail or
 * SendCard, and the response handlers finish the activity, return to MainActivity or switch to the
 * manage-card layout.
 */
package me.brivira.sendeeapp.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.brivira.sendeeapp.FolderManager;
import me.brivira.sendeeapp.PreferencesManager;
import me.brivira.sendeeapp.QPApp;
import me.brivira.sendeeapp.R;
import me.brivira.sendeeapp.activity.BaseActivity;
import me.brivira.sendeeapp.activity.CardSelectorActivity;
import me.brivira.sendeeapp.activity.CardsSettingsActivity;
import me.brivira.sendeeapp.activity.MainActivity;
import me.brivira.sendeeapp.activity.NoteActivity;
import me.brivira.sendeeapp.activity.ReceivedCardActivity;
import me.brivira.sendeeapp.model.Card;
import me.brivira.sendeeapp.model.CardFieldMainType;
import me.brivira.sendeeapp.model.CardItem;
import me.brivira.sendeeapp.model.PushReceivedCard;
import me.brivira.sendeeapp.model.ReceivedCards;
import me.brivira.sendeeapp.network.ApiCall;
import me.brivira.sendeeapp.network.request.GetOwnCards;
import me.brivira.sendeeapp.network.request.GetReceivedCard;
import me.brivira.sendeeapp.network.request.GetUserData;
import me.brivira.sendeeapp.network.request.SendCard;
import me.brivira.sendeeapp.network.request.SendEmail;
import me.brivira.sendeeapp.themes.Theme;
import me.brivira.sendeeapp.util.ContactUtil;
import me.brivira.sendeeapp.util.KeyboardUtils;
import me.brivira.sendeeapp.util.Util;
import me.brivira.sendeeapp.util.VibraUtil;
import me.brivira.sendeeapp.widget.CardSelector;
import me.brivira.sendeeapp.widget.CircleImageView;
import me.brivira.sendeeapp.widget.CircleTableLayout;
import me.brivira.sendeeapp.widget.FontEditText;
import me.brivira.sendeeapp.widget.FontTextView;

import okio.BufferedSink;
import okio.Okio;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves as the CardSelector callback (send, modal image, card choice, scroll) and as the click
 * listener for the close, modal-bottom, quick-mail and quick-phone buttons; the network results
 * come back through the annotated onEventBus handlers.
 */
public class CardSelectorFragment extends BaseFragment implements View.OnClickListener, CardSelector.Callback {

    /**
     * Posts the delayed finish and navigation after a successful send; the pending
     * finishActivityRunnable is removed in onDestroyView.
     */
    private Handler handler = new Handler();

    private ConstraintLayout emailContainer;
    private RelativeLayout llModal;
    /**
     * Recipient header with photo and name; shown only in the two in-app send modes.
     */
    private ConstraintLayout userConatiner;
    private ConstraintLayout sendingLayout;
    /**
     * Spinner shown while the recipient's data or the received card is loading.
     */
    private ProgressBar topProgressbarContainer;
    /**
     * Spinner shown in place of the card selector until the own cards have arrived.
     */
    private ProgressBar selectorProgressbarContainer;
    private ImageView btnClose;
    private CircleImageView ivImage;
    private FontTextView tvName;
    private FontTextView tvEmail;
    /**
     * Recipient address typed in email mode; it is checked only when onSend runs.
     */
    private FontEditText etEmail;
    private CardSelector cardSelector;
    /**
     * Rebuilt on every fillSlidingView call and null until a card has been selected; the quick
     * toggles and onSend read its disabled main types.
     */
    private CircleTableLayout circleTableLayout;
    private LinearLayout modalLinearLayout;

    //sliding modal
    private View slidingPanelTopLayout;
    private View viewSeparator;
    private ImageView ivNote;
    private ImageView ivMail;
    private ImageView ivPhone;
    private ImageView ivModalBottom;
    private ImageView ivTitle;
    private ImageView ivSave, ivLater;
    /**
     * cardA, cardB and cardC are filled by the own-cards response; selectedCard points at one of
     * them and is null when the chosen slot has no card.
     */
    private Card cardA, cardB, cardC, selectedCard;
    /**
     * First card of the GetReceivedCard response; replaced by a detached Realm copy when the user
     * saves it.
     */
    private Card receivedCard;

    private String firstName, secondName, image;

    private SlidingUpPanelLayout slidingLayout;

    /**
     * One of the CardSelectorActivity SEND_TYPE constants; an intent without the extra falls back
     * to email mode.
     */
    private int sendType;
    private long userId;
    /**
     * -1 when the extra is missing, and then the recipient's name comes from the first_name and
     * second_name extras instead of a GetUserData request.
     */
    private long secretNumber;
    /**
     * -1 when there is no card to reply to, which makes onSend build the SendCard request without
     * a received card id.
     */
    private long receivedCardId;
    /**
     * When true, the selector starts in its done state and switches to the manage layout once the
     * own cards have loaded.
     */
    private boolean isResponseCard;

    private PushReceivedCard pushReceivedCard;

    /**
     * In email mode the selector appears only after both flags are true; whichever of the
     * own-cards response and the editor action comes second makes it visible.
     */
    private boolean ownCardsLoaded = false;
    private boolean emailSetted = false;

    /**
     * Used both for the note screen and for the card settings screen; onActivityResult handles any
     * result with this code the same way.
     */
    private static final int EDIT_CARDS_REQUEST_CODE = 56;

    /**
     * Kept so later callbacks can hide the keyboard and anchor snackbars on this view.
     */
    private View root;

    private FirebaseAnalytics firebaseAnalytics;

    /**
     * The fragment ignores the scroll notification from CardSelector.
     */
    @Override
    public void scrollEnabled(boolean enabled) {
    }

    /**
     * Everything the screen needs is prepared here, in an order that matters: intent extras first,
     * then view binding, then mode-specific listeners, the theme, and only then the network
     * requests whose events fill the views that were bound.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Used only by logEventToFirebase after a send succeeds.
        firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        // the quick toggles start on: clear what an earlier selector switched off
        CircleTableLayout.disabledMainTypes.clear();

        //get values
        sendType = getActivity().getIntent().getIntExtra("send_type", CardSelectorActivity.SEND_TYPE_EMAIL);

        // Each long extra falls back to -1, which later code treats as "not supplied".
        userId = getActivity().getIntent().getLongExtra("user_id", -1);
        secretNumber = getActivity().getIntent().getLongExtra("secret_number", -1);
        receivedCardId = getActivity().getIntent().getLongExtra("card_id", -1);

        //intent values
        firstName = getActivity().getIntent().getStringExtra("first_name");
        secondName = getActivity().getIntent().getStringExtra("second_name");
        image = getActivity().getIntent().getStringExtra("image");
        // Set when this screen is opened to answer with a card rather than to start a new
        // exchange.
        isResponseCard = getActivity().getIntent().getBooleanExtra("response", false);

        root = inflater.inflate(R.layout.fragment_selector_test_2, container, false);

        slidingLayout = root.findViewById(R.id.slidingLayout);
        sendingLayout = root.findViewById(R.id.sendingLayout);
        modalLinearLayout = root.findViewById(R.id.modalLinearLayout);
        llModal = root.findViewById(R.id.llModal);
        topProgressbarContainer = root.findViewById(R.id.topProgressbarContainer);
        selectorProgressbarContainer = root.findViewById(R.id.selectorProgressbarContainer);
        slidingPanelTopLayout = root.findViewById(R.id.slidingPanelTopLayout);
        emailContainer = root.findViewById(R.id.emailContainer);
        userConatiner = root.findViewById(R.id.userConatiner);
        cardSelector = root.findViewById(R.id.cardSelector);
        btnClose = root.findViewById(R.id.btnClose);
        ivTitle = root.findViewById(R.id.ivTitle);
        ivImage = root.findViewById(R.id.ivImage);
        ivNote = root.findViewById(R.id.ivNote);
        ivMail = root.findViewById(R.id.ivQuickMail);
        ivPhone = root.findViewById(R.id.ivQuickPhone);
        tvName = root.findViewById(R.id.tvName);
        ivSave = root.findViewById(R.id.ivSave);
        ivLater = root.findViewById(R.id.ivLater);
        tvEmail = root.findViewById(R.id.tvEmail);
        // The email input is bound to the view with id etCurrentPassword.
        etEmail = root.findViewById(R.id.etCurrentPassword);
        ivModalBottom = root.findViewById(R.id.ivModalBottom);
        viewSeparator = root.findViewById(R.id.viewSeparator);

        // SEND_TYPE_APP and SEND_TYPE_APP_FROM_NOTIFICATION both show the recipient header, tinted
        // differently; any other value is handled as email mode.
        if (sendType == CardSelectorActivity.SEND_TYPE_APP) {
            ivImage.setStrokeColor(QPApp.getApp().getThemeDescriber().color_complementary_1);
            viewSeparator.setBackgroundColor(QPApp.getApp().getThemeDescriber().color_complementary_1);
            userConatiner.setVisibility(View.VISIBLE);
        } else if (sendType == CardSelectorActivity.SEND_TYPE_APP_FROM_NOTIFICATION) {
            ivImage.setStrokeColor(QPApp.getApp().getThemeDescriber().color_primary_1);
            viewSeparator.setBackgroundColor(QPApp.getApp().getThemeDescriber().color_primary_1);
            userConatiner.setVisibility(View.VISIBLE);

            // Later closes the screen without sending anything.
            ivLater.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getActivity().finish();
                }
            });

            // Save acts only when the received card is also stored in the default Realm under its
            // cardId; it then caches the card as JSON under CARD_INFO and saves it to the
            // contacts. A card that is missing from Realm is ignored silently.
            ivSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (receivedCard != null) {
                        Card receivedCardDB = Realm.getDefaultInstance().where(Card.class).equalTo("cardId", receivedCard.getId()).findFirst();

                        if (receivedCardDB != null) {
                            // copyFromRealm returns an unmanaged copy, so Gson and ContactUtil
                            // work on a plain object rather than a live Realm one.
                            receivedCard = Realm.getDefaultInstance().copyFromRealm(receivedCardDB);

                            String cardInfoJson = new Gson().toJson(receivedCard);
                            // commit() writes the preference synchronously before the contact is
                            // saved.
                            PreferencesManager.getEditor(getContext()).putString(PreferencesManager.PreferenceKey.CARD_INFO.toString(), cardInfoJson).commit();

                            ContactUtil.save(ivSave.getContext(), receivedCard);
                        }
                    }
                }
            });

            ivImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Before the received card has arrived there is no card to open.
                    if (receivedCard != null) {
                        Intent intent = new Intent(tvName.getContext(), ReceivedCardActivity.class);
                        intent.putExtra("card_id", receivedCard.getId());

                        tvName.getContext().startActivity(intent);
                    }
                }
            });

            Theme.load("ic_note.png", ivNote);
        } else {
            viewSeparator.setBackgroundColor(QPApp.getApp().getThemeDescriber().color_complementary_1);
            emailContainer.setVisibility(View.VISIBLE);

            // Any editor action, such as Done or Enter, counts as the address being entered.
            // Returning true consumes the action so the default IME handling does not also run.
            etEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    emailSetted = true;
                    KeyboardUtils.hideKeyboard(root);

                    // If the cards are still loading, the selector spinner is shown now and
                    // onEventBusMessage(GetOwnCards.ResponseEvent) reveals the selector later
                    // because emailSetted is true.
                    if (ownCardsLoaded) {
                        cardSelector.setVisibility(View.VISIBLE);
                    } else {
                        selectorProgressbarContainer.setVisibility(View.VISIBLE);
                    }
                    return true;
                }
            });
        }

        // The title image and the note button exist only for a reply to a notified card.
        if (sendType != CardSelectorActivity.SEND_TYPE_APP_FROM_NOTIFICATION) {
            ivTitle.setVisibility(View.INVISIBLE);
            ivNote.setVisibility(View.GONE);
        } else {
            cardSelector.setToReply();
            Theme.load("arrived_text.png", ivTitle);
            ivNote.setVisibility(View.VISIBLE);

            ivNote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), NoteActivity.class);
                    // The note screen gets the card id from the intent, not from receivedCard, so
                    // it can open before the received card has loaded.
                    intent.putExtra("card_id", receivedCardId);
                    startActivityForResult(intent, EDIT_CARDS_REQUEST_CODE);
                }
            });
        }

        // These four views share the id switch in onClick.
        btnClose.setOnClickListener(this);
        ivModalBottom.setOnClickListener(this);
        ivPhone.setOnClickListener(this);
        ivMail.setOnClickListener(this);
        cardSelector.setCallback(this);

        // Photo loading skips both the disk and the memory cache, so the image is fetched again
        // each time the screen opens.
        if (sendType == CardSelectorActivity.SEND_TYPE_APP || sendType == CardSelectorActivity.SEND_TYPE_APP_FROM_NOTIFICATION) {
            //get photo
            Glide.with(getContext())
                    .load(image)
                    .placeholder(R.drawable.ic_user)
                    .transition(DrawableTransitionOptions.withCrossFade(400))
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .centerCrop()
                    .into(ivImage);

            //get user info
            if (secretNumber != -1) {
                // The name and photo shown here are replaced later by the GetUserData response
                // handler.
                GetUserData getUserData = new GetUserData(QPApp.getApp().getCurrentUser(), userId, secretNumber);
                getUserData.makeRequest((BaseActivity) getActivity());
            } else {
                // The name is joined with a trailing space after the first name. For example,
                // "Ann" with a null second name gives "Ann ", and two null names give an empty
                // string.
                StringBuilder stringBuilder = new StringBuilder();

                if (firstName != null) {
                    stringBuilder.append(firstName);
                    stringBuilder.append(" ");
                }
                if (secondName != null) {
                    stringBuilder.append(secondName);
                }

                tvName.setText(stringBuilder.toString());
            }
        }

        //theme
        loadTheme();

        // In notification mode the header set visible above is hidden again until the received
        // card arrives; the GetReceivedCard handlers then show it or leave it hidden on failure.
        if (sendType == CardSelectorActivity.SEND_TYPE_APP_FROM_NOTIFICATION) {
            userConatiner.setVisibility(View.INVISIBLE);
            GetReceivedCard getReceivedCard = new GetReceivedCard(QPApp.getApp().getCurrentUser(), receivedCardId);
            getReceivedCard.makeRequest((BaseActivity) getActivity());

            topProgressbarContainer.setVisibility(View.VISIBLE);
        }

        // The own cards are requested in every mode, and their response drives the selection and
        // the panel.
        GetOwnCards getOwnCards = new GetOwnCards(QPApp.getApp().getCurrentUser());
        getOwnCards.makeRequest((BaseActivity) getActivity());

        // In email mode no spinner is shown yet, because the selector waits for the address to be
        // entered.
        if (sendType != CardSelectorActivity.SEND_TYPE_EMAIL) {
            selectorProgressbarContainer.setVisibility(View.VISIBLE);
        }

        if (isResponseCard) {
            cardSelector.setDone();
        }

        //set key board default hidden
        if (sendType != CardSelectorActivity.SEND_TYPE_EMAIL) {
            // In the in-app modes the keyboard is kept closed; in email mode it is left alone so
            // the address can be typed.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            KeyboardUtils.hideKeyboard(root);
        }

        return root;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Closes the keyboard so it does not stay open over whatever screen comes next.
        KeyboardUtils.hideKeyboard(etEmail);
    }

    @Override
    public void onDestroyView() {

        // Only the finish runnable is removed here; the delayed navigation posted after an email
        // send stays queued and checks getContext() itself.
        handler.removeCallbacks(finishActivityRunnable);
        cardSelector.stopBtnBounceAnimation();

        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result for this request code that carries data updates only the in-memory received
        // card; getStringExtra yields null when there is no "comment" extra, and that null is then
        // set as the comment. The result code is not checked.
        if (requestCode == EDIT_CARDS_REQUEST_CODE && data != null && receivedCard != null) {
            String comment = data.getStringExtra("comment");
            receivedCard.setComment(comment);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnClose:
                // FLAG_ACTIVITY_CLEAR_TOP returns to an existing MainActivity in the task and
                // drops the screens above it.
                Intent intent = new Intent(getContext(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                if (sendType == CardSelectorActivity.SEND_TYPE_EMAIL) {
                    getActivity().overridePendingTransition(R.anim.fade_in, R.anim.slide_to_bottom);
                }
                break;
            case R.id.ivModalBottom:
                //scroll down screen
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                break;
            case R.id.ivQuickMail:
                // The toggle flips the first-mail flag on the selected card and mirrors it in the
                // table's disabled main types; fillSlidingView then rebuilds the table.
                // fillSlidingView makes this button visible only when the selected card has an
                // email item.
                boolean isFirstMailVisible = selectedCard.toggleFirstMailVisible();
                Theme.load(isFirstMailVisible ? "ic_mail_quick_selected.png" : "ic_mail_quick_unselected.png", ivMail);
                if (isFirstMailVisible) {
                    circleTableLayout.removeItemToDisabledSubtypes(CardFieldMainType.EMAIL);
                } else {
                    circleTableLayout.addItemToDisabledSubtypes(CardFieldMainType.EMAIL);
                }
                fillSlidingView();
                break;
            case R.id.ivQuickPhone:
                // Same flow as the mail toggle, applied to the first phone number and the
                // PHONE_NUMBERS main type.
                boolean isFirstPhoneVisible = selectedCard.toggleFirstPhoneVisible();
                Theme.load(isFirstPhoneVisible ? "ic_phone_quick_selected.png" : "ic_phone_quick_unselected.png", ivPhone);
                if (isFirstPhoneVisible) {
                    circleTableLayout.removeItemToDisabledSubtypes(CardFieldMainType.PHONE_NUMBERS);
                } else {
                    circleTableLayout.addItemToDisabledSubtypes(CardFieldMainType.PHONE_NUMBERS);
                }
                fillSlidingView();
                break;
        }
    }

    /**
     * The checks run in order: a selected card, then at least one visible item, then the channel.
     * With no selected card, a snackbar appears only when the user has none of the three cards;
     * otherwise nothing happens.
     */
    @Override
    public void onSend() {
        if (selectedCard != null) {
            // A card with no visible items is not sent; the panel is expanded so the user can
            // choose data.
            if (selectedCard.getVisibleItemsIds().size() > 0) {
                if (sendType == CardSelectorActivity.SEND_TYPE_EMAIL) {

                    if (Util.isValidEmail(etEmail.getText().toString())) {
                        // A missing image URL becomes an empty string so the download request
                        // still runs.
                        String imageUrl = QPApp.getApp().getCurrentUser().getImage500Url();
                        if (imageUrl == null) {
                            imageUrl = "";
                        }

                        // Before the vCard is built, each QSP item whose main type is primary and
                        // in the disabled list gets visibleByDefault set to false. For example,
                        // with EMAIL disabled, every QSP email item is hidden and phone items are
                        // left as they are. This happens inside a transaction on the default
                        // Realm.
                        ArrayList<CardFieldMainType> disabledMainTypes = circleTableLayout.getDisabledMainTypes();
                        Realm realm = Realm.getDefaultInstance();
                        realm.beginTransaction();
                        for (CardItem cardItem : selectedCard.getItems()) {
                            for (CardFieldMainType cardFieldMainType : disabledMainTypes) {
                                if (CardFieldMainType.get(cardItem.getDataType()).getCardFieldMainType().isPrimary()
                                        && CardFieldMainType.get(cardItem.getDataType()).getCardFieldMainType().equals(cardFieldMainType)
                                        && cardItem.isQSP()) {
                                    cardItem.setVisibleByDefault(false);
                                }
                            }
                        }
                        realm.commitTransaction();

                        // The user's image is downloaded on an io thread and written on the main
                        // thread into a .jpg in the temp folder, named by the current time in
                        // milliseconds. The vCard built from the card and that file is then sent
                        // with SendEmail. Download errors, and exceptions thrown inside the
                        // success consumer, reach the error snackbar.
                        ApiCall.getInstance()
                                .getApi()
                                .downloadFile(imageUrl)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe((response) -> {
                                    String path = FolderManager.getTempFolderPath(getContext());
                                    File tempFile = new File(path);
                                    if (!tempFile.exists()) {
                                        tempFile.mkdirs();
                                    }

                                    tempFile = new File(tempFile, System.currentTimeMillis() + ".jpg");
                                    // try-with-resources closes the sink even if writeAll fails.
                                    try (BufferedSink sink = Okio.buffer(Okio.sink(tempFile))) {
                                        sink.writeAll(response.body().source());
                                    }

                                    // The current user's names are copied onto the card so the
                                    // generated vCard carries them.
                                    selectedCard.setFirstName(QPApp.getApp().getCurrentUser().getFirstName());
                                    selectedCard.setSecondName(QPApp.getApp().getCurrentUser().getSecondName());

                                    String vCard = ContactUtil.generateVCardString(getContext(), selectedCard, tempFile);
                                    SendEmail sendEmail = new SendEmail(QPApp.getApp().getCurrentUser(), etEmail.getText().toString(), vCard);
                                    sendEmail.makeRequest((BaseActivity) getActivity());

                                    Log.i("IZEEE", "5");

                                }, (throwable) -> showErrorSnackBarWithBtn(root, throwable));
                        // The panel slides away as soon as the download starts; the outcome of the
                        // send arrives later through the SendEmail events.
                        slideWindow();
                    } else {
                        // An invalid address leaves everything unsent and only shows the snackbar.
                        Snackbar.make(slidingLayout, R.string.wrong_email_format, Snackbar.LENGTH_LONG).show();
                    }


                } else if (receivedCardId != -1) {
                    SendCard sendCard = new SendCard(QPApp.getApp().getCurrentUser(), userId, selectedCard, receivedCardId);
                    sendCard.makeRequest((BaseActivity) getActivity());
                    slideWindow();
                } else {
                    SendCard sendCard = new SendCard(QPApp.getApp().getCurrentUser(), userId, selectedCard);
                    sendCard.makeRequest((BaseActivity) getActivity());
                    slideWindow();
                }
            } else {
                Snackbar.make(slidingLayout, R.string.select_data, Snackbar.LENGTH_LONG).show();
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            }
        } else if (QPApp.getApp().getCurrentUser().getCardA() == null
                && QPApp.getApp().getCurrentUser().getCardB() == null
                && QPApp.getApp().getCurrentUser().getCardC() == null) {

            Snackbar.make(slidingLayout, R.string.cards_empty, Snackbar.LENGTH_LONG)
                    .setAction(R.string.edit_cards, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(getContext(), CardsSettingsActivity.class);
                            startActivityForResult(i, EDIT_CARDS_REQUEST_CODE);
                        }
                    })
                    .show();
        }

    }

    @Override
    public void onModalImageClick() {
        slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    @Override
    public void onCardSelected(int cardType) {
        cardSelector.stopBtnBounceAnimation();

        switch (cardType) {
            case 0:
                selectedCard = cardA;
                break;
            case 1:
                selectedCard = cardB;
                break;
            case 2:
                selectedCard = cardC;
                break;
        }
        fillSlidingView();
    }

    /**
     * Shows each quick button only if the card has an item of that type, with its icon matching
     * the card's first-item flag. INVISIBLE keeps the button's space in the layout. The old table
     * is then removed so the modal holds one table for the current card.
     */
    private void fillSlidingView() {
        if (selectedCard != null) {
            if (selectedCard.getFirstItem(CardFieldMainType.EMAIL) != null) {
                ivMail.setVisibility(View.VISIBLE);
                Theme.load(selectedCard.isFirstMailVisible() ? "ic_mail_quick_selected.png" : "ic_mail_quick_unselected.png", ivMail);
            } else {
                ivMail.setVisibility(View.INVISIBLE);
            }

            if (selectedCard.getFirstItem(CardFieldMainType.PHONE_NUMBERS) != null) {
                ivPhone.setVisibility(View.VISIBLE);
                Theme.load(selectedCard.isFirstPhoneVisible() ? "ic_phone_quick_selected.png" : "ic_phone_quick_unselected.png", ivPhone);
            } else {
                ivPhone.setVisibility(View.INVISIBLE);
            }

            if (circleTableLayout != null) {
                if (modalLinearLayout.indexOfChild(circleTableLayout) != -1) {
                    modalLinearLayout.removeView(circleTableLayout);
                }
            }

            circleTableLayout = new CircleTableLayout(getActivity(), selectedCard.getItems(), CircleTableLayout.ShowType.MODAL);

            // Clicks on primary icons inside the table update the quick buttons, so the two
            // controls stay in step from either side.
            circleTableLayout.setOnPrimaryIconClickListener(new CircleTableLayout.OnPrimaryIconClickListener() {
                @Override
                public void onMailClick(CardItem cardItem) {
                    Theme.load(cardItem.isVisibleByDefault() ? "ic_mail_quick_selected.png" : "ic_mail_quick_unselected.png", ivMail);
                }

                @Override
                public void onPhoneClick(CardItem cardItem) {
                    Theme.load(cardItem.isVisibleByDefault() ? "ic_phone_quick_selected.png" : "ic_phone_quick_unselected.png", ivPhone);
                }
            });

            modalLinearLayout.addView(circleTableLayout);
        }
    }

    /**
     * Handles the recipient's profile. On success it rebuilds the name the same way as the intent
     * path and loads the photo with disk caching but no memory cache. On a reported error it shows
     * an indefinite snackbar whose OK closes the screen; ERROR_OUTDATED_DATA gets the
     * user-not-exist text, and any other or null error gets the generic one.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMessage(GetUserData.ResponseEvent responseEvent) {
        topProgressbarContainer.setVisibility(View.GONE);
        if (!responseEvent.getResponse().body().hasError()) {
            if (responseEvent.getResponse().body().getData() != null) {

                String imgUrl = responseEvent.getResponse().body().getData().getImages().getX500();

                StringBuilder stringBuilder = new StringBuilder();

                if (responseEvent.getResponse().body().getData().getFirstName() != null) {
                    stringBuilder.append(responseEvent.getResponse().body().getData().getFirstName());
                    stringBuilder.append(" ");
                }
                if (responseEvent.getResponse().body().getData().getLastName() != null) {
                    stringBuilder.append(responseEvent.getResponse().body().getData().getLastName());
                }

                if (imgUrl != null) {
                    Glide.with(getContext())
                            .load(imgUrl)
                            .centerCrop()
                            .placeholder(R.drawable.ic_user)
                            .transition(DrawableTransitionOptions.withCrossFade(400))
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .skipMemoryCache(true)
                            .into(ivImage);
                }
                tvName.setText(stringBuilder.toString());
            }
        } else {
            String errorInfo = responseEvent.getResponse().body().getErrorInfo();
            if (errorInfo != null) {
                if (errorInfo.equals("ERROR_OUTDATED_DATA")) {
                    Snackbar.make(root, R.string.user_not_exist, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    getActivity().finish();
                                }
                            })
                            .show();
                } else {
                    Snackbar.make(root, R.string.something_went_wrong, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    getActivity().finish();
                                }
                            })
                            .show();
                }
            } else {
                Snackbar.make(root, R.string.something_went_wrong, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                getActivity().finish();
                            }
                        })
                        .show();
            }
        }

        topProgressbarContainer.setVisibility(View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusFailure(GetUserData.FailedEvent failedEvent) {
        topProgressbarContainer.setVisibility(View.GONE);
        showErrorSnackBarWithBtn(root, failedEvent.getThrowable());
    }

    /**
     * The cards are read from the current user rather than from the event body; the event only
     * signals that they have arrived. copyFromRealm gives unmanaged copies, so toggles and
     * visibility edits on them do not change the stored cards. An empty slot keeps its field's
     * previous value.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMessage(GetOwnCards.ResponseEvent responseEvent) {
        ownCardsLoaded = true;

        if (QPApp.getApp().getCurrentUser().getCardA() != null) {
            cardA = Realm.getDefaultInstance().copyFromRealm(QPApp.getApp().getCurrentUser().getCardA());
        }

        if (QPApp.getApp().getCurrentUser().getCardB() != null) {
            cardB = Realm.getDefaultInstance().copyFromRealm(QPApp.getApp().getCurrentUser().getCardB());
        }

        if (QPApp.getApp().getCurrentUser().getCardC() != null) {
            cardC = Realm.getDefaultInstance().copyFromRealm(QPApp.getApp().getCurrentUser().getCardC());
        }

        // onCardSelected(0) assigns cardA again and builds the panel; with no cardA the panel
        // stays empty.
        selectedCard = cardA;
        onCardSelected(0);

        if (isResponseCard) {
            setManageCard();
        }

        // Runs after the selection so that empty slots are greyed out before the selector is
        // revealed.
        setSelectorButtonStates();
        selectorProgressbarContainer.setVisibility(View.GONE);

        // In email mode the selector stays hidden until the address has been entered; the
        // editor-action listener shows it otherwise.
        if (sendType == CardSelectorActivity.SEND_TYPE_EMAIL) {
            if (emailSetted) {
                cardSelector.setVisibility(View.VISIBLE);
            }
        } else {
            cardSelector.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusFailure(GetOwnCards.FailedEvent failedEvent) {
        setSelectorButtonStates();
        selectorProgressbarContainer.setVisibility(View.GONE);
        cardSelector.setVisibility(View.VISIBLE);
        showErrorSnackBarWithBtn(root, failedEvent.getThrowable());
    }

    /**
     * Logs a SELECT_CONTENT event with a fixed item id and content type; itemName tells an in-app
     * send apart from an email send.
     */
    private void logEventToFirebase(String itemName) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "id-CARD_SENT");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "cont");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * A successful in-app send is logged. A reply to a notified card then switches to the manage
     * layout and keeps the screen open; any other mode closes it after 1000 ms. An error in the
     * body shows a generic error snackbar.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMessage(SendCard.ResponseEvent responseEvent) {
        if (!responseEvent.getResponse().body().hasError()) {
            logEventToFirebase("newCard");

            if (sendType == CardSelectorActivity.SEND_TYPE_APP_FROM_NOTIFICATION) {
                setManageCard();
            } else {
                handler.postDelayed(finishActivityRunnable, 1000);
            }
        } else {
            showErrorSnackBarWithBtn(root, new Throwable("Other error"));
        }
    }

    /**
     * Posted with a delay after a send; onDestroyView removes it if the view goes away first.
     */
    private Runnable finishActivityRunnable = new Runnable() {
        @Override
        public void run() {
            getActivity().finish();
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusFailure(SendCard.FailedEvent failedEvent) {
        showErrorSnackBarWithBtn(root, failedEvent.getThrowable());
    }

    /**
     * After a successful email send it waits 1000 ms and, if the fragment is still attached,
     * vibrates and returns to MainActivity. In email mode it also records CARD_SENT in the
     * preferences and applies the exit transition.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMessage(SendEmail.ResponseEvent responseEvent) {
        if (!responseEvent.getResponse().body().hasError()) {
            logEventToFirebase("newCard via email");

            handler.postDelayed(() -> {
                if (getContext() != null) {
                    VibraUtil.vibrateShort(getContext());
                    Intent intent = new Intent(getContext(), MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);

                    if (sendType == CardSelectorActivity.SEND_TYPE_EMAIL) {
                        PreferencesManager.getEditor(getContext()).putBoolean(PreferencesManager.PreferenceKey.CARD_SENT.toString(), true).commit();
                        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.slide_to_bottom);
                    }
                }
            }, 1000);

        } else {
            showErrorSnackBarWithBtn(root, new Throwable("Other error"));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusFailure(SendEmail.FailedEvent failedEvent) {
        showErrorSnackBarWithBtn(root, failedEvent.getThrowable());
    }

    /**
     * Takes the first card of the first ReceivedCards entry. A null body or empty lists leave
     * receivedCard null, and then save, opening the image and note results do nothing. The spinner
     * is hidden and the header shown in either case.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMessage(GetReceivedCard.ResponseEvent responseEvent) {

        List<ReceivedCards> receivedCardsList = responseEvent.getResponse().body() != null
                ? responseEvent.getResponse().body().getData() : null;
        if (responseEvent.getResponse().body() != null && receivedCardsList != null && receivedCardsList.size() > 0) {

            List<Card> cardList = responseEvent.getResponse().body().getData().get(0).getCards();

            if (cardList != null && cardList.size() > 0) {
                receivedCard = cardList.get(0);
            }
        }

        topProgressbarContainer.setVisibility(View.GONE);
        userConatiner.setVisibility(View.VISIBLE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusFailure(GetReceivedCard.FailedEvent failedEvent) {
        showErrorSnackBarWithBtn(root, failedEvent.getThrowable());
    }

    /**
     * Disables each slot whose stored card is missing or has no items; it never re-enables a slot.
     */
    private void setSelectorButtonStates() {
        if (QPApp.getApp().getCurrentUser().getCardA() == null
                || QPApp.getApp().getCurrentUser().getCardA().getItems().size() == 0) {
            cardSelector.disableCardA();
        }
        if (QPApp.getApp().getCurrentUser().getCardB() == null
                || QPApp.getApp().getCurrentUser().getCardB().getItems().size() == 0) {
            cardSelector.disableCardB();
        }
        if (QPApp.getApp().getCurrentUser().getCardC() == null
                || QPApp.getApp().getCurrentUser().getCardC().getItems().size() == 0) {
            cardSelector.disableCardC();
        }
    }

    /**
     * Clears the table's disabled elements first, on every back press. It returns false after
     * hiding a panel that was open, and true when the panel was already collapsed or hidden.
     */
    public boolean onBackPressed() {
        if (circleTableLayout != null) {
            circleTableLayout.clearDisabledElements();
        }

        if (slidingLayout.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED && slidingLayout.getPanelState() != SlidingUpPanelLayout.PanelState.HIDDEN) {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            return false;
        }

        return true;
    }

    /**
     * Applies the theme's background color to the panel, sending and modal layouts and loads the
     * close and modal-bottom icons; it needs the views bound in onCreateView.
     */
    @Override
    public void loadTheme() {
        super.loadTheme();
        slidingPanelTopLayout.setBackgroundColor(QPApp.getApp().getThemeDescriber().color_background);
        sendingLayout.setBackgroundColor(QPApp.getApp().getThemeDescriber().color_background);
        llModal.setBackgroundColor(QPApp.getApp().getThemeDescriber().color_background);
        Theme.load("ic_close.png", btnClose);
        Theme.load("ic_modal_bottom.png", ivModalBottom);
    }

    /**
     * Turns the screen into the manage state for the received card: a new title, the selector
     * marked done, the quick toggles replaced by Save and Later, the panel slid back and the close
     * button hidden, which leaves Later as the way out.
     */
    private void setManageCard() {
        Theme.load("manage_text.png", ivTitle);
        cardSelector.setDone();

        ivMail.setVisibility(View.GONE);
        ivPhone.setVisibility(View.GONE);
        ivSave.setVisibility(View.VISIBLE);
        ivLater.setVisibility(View.VISIBLE);

        Theme.load("ic_later.png", ivLater);
        Theme.load("ic_save.png", ivSave);

        slideBackWindow();
        btnClose.setVisibility(View.INVISIBLE);
    }

    private void slideWindow() {
        // The deltas are relative to the view's laid-out position. For example, with getY() at 0
        // and a second Util.getScreenSize value of 1920, the view moves from 0 to -2020 over 300
        // ms; fillAfter keeps it off screen afterwards.
        TranslateAnimation slide = new TranslateAnimation(slidingPanelTopLayout.getX(), slidingPanelTopLayout.getX(), slidingPanelTopLayout.getY(), slidingPanelTopLayout.getY() - (Util.getScreenSize(getContext())[1] + 100));
        slide.setDuration(300);
        slide.setFillAfter(true);
        slidingPanelTopLayout.startAnimation(slide);
    }

    private void slideBackWindow() {
        // Runs from a vertical delta of getY() to 0 over 3000 ms; the new fillAfter animation
        // replaces the offset left by slideWindow, so the view ends at its laid-out position.
        TranslateAnimation slide = new TranslateAnimation(slidingPanelTopLayout.getX(), slidingPanelTopLayout.getX(), slidingPanelTopLayout.getY(), 0);
        slide.setDuration(3000);
        slide.setFillAfter(true);
        slidingPanelTopLayout.startAnimation(slide);
    }
}
