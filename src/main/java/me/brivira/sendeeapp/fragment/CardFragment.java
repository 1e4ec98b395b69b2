/*
 * Shows one card as a scrolling list. separateCardItems splits the card's items into social items
 * and ordered normal items. fillAdapter drops empty values and gives the rest to CardListAdapter,
 * then rebuilds a footer (social circles and any note) and, for a card that is not the user's own,
 * a profile header. After recreation, and whenever Realm reports a change, the card is looked up
 * again by cardId, so card and cardId must name the same card. Note edits and visibility-save
 * events each trigger a full refill, and a card-data save refreshes the title.
 */
package me.brivira.sendeeapp.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.brivira.sendeeapp.QPApp;
import me.brivira.sendeeapp.R;
import me.brivira.sendeeapp.activity.NoteActivity;
import me.brivira.sendeeapp.adapter.CardListAdapter;
import me.brivira.sendeeapp.model.Card;
import me.brivira.sendeeapp.model.CardFieldMainType;
import me.brivira.sendeeapp.model.CardFieldSubType;
import me.brivira.sendeeapp.model.CardFieldType;
import me.brivira.sendeeapp.model.CardItem;
import me.brivira.sendeeapp.network.request.SaveCardItemsVisibility;
import me.brivira.sendeeapp.network.request.SetCardData;
import me.brivira.sendeeapp.themes.Theme;
import me.brivira.sendeeapp.widget.CircleImageView;
import me.brivira.sendeeapp.widget.CircleTableLayout;
import me.brivira.sendeeapp.widget.FontTextView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CardFragment extends BaseFragment implements View.OnClickListener, RealmChangeListener<RealmModel> {
    /**
     * Request code for NoteActivity; onActivityResult refills the list only when this code returns
     * RESULT_OK.
     */
    private final int NOTE_REQUEST_CODE = 12;
    /**
     * A negative value (newInstance is given -1) hides both gradients and the title; zero or more
     * shows the title.
     */
    private int positionInPager;
    private Card card;
    /**
     * Kept apart from card so onChange and the SetCardData handler can pick the matching card out
     * of the current user's cards by id.
     */
    private long cardId;

    /**
     * Replaced with new lists by every separateCardItems call; normalItems is what the adapter
     * receives.
     */
    ArrayList<CardItem> normalItems = new ArrayList<>();
    ArrayList<CardItem> socialItems = new ArrayList<>();

    private CardListAdapter cardListAdapter;
    private LinearLayout footerView;
    private View headerView;

    private View root;
    private ImageView gradient;
    private TextView tvTitle;
    private RecyclerView list;
    private ImageView gradient2;

    /**
     * The card is set on fields, not put in fragment arguments, so after recreation only the id
     * saved by onSaveInstanceState is left to find it again.
     */
    public static CardFragment newInstance(Card card, int positionInPager) {
        CardFragment fragment = new CardFragment();
        fragment.card = card;
        fragment.positionInPager = positionInPager;
        fragment.cardId = card.getId();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the card by querying the "cardId" field for the id that onSaveInstanceState
        // stored under "card_id".
        if (savedInstanceState != null && savedInstanceState.containsKey("card_id")) {
            cardId = savedInstanceState.getLong("card_id");
            card = Realm.getDefaultInstance().where(Card.class).equalTo("cardId", savedInstanceState.getLong("card_id")).findFirst();
        }
        // Realm only accepts listener calls on managed objects, as in onDestroy.
        if (card != null && card.isManaged())
            card.addChangeListener(this);
    }

    @Override
    public void onDestroy() {
        if (card != null && card.isManaged())
            card.removeChangeListener(this);

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_card, container, false);
        root = view.findViewById(R.id.root);
        gradient = view.findViewById(R.id.gradient);
        gradient2 = view.findViewById(R.id.gradient2);
        list = view.findViewById(R.id.list);
        tvTitle = view.findViewById(R.id.tvTitle);

        // Hides both gradients when the fragment is not placed in a pager, marked by position -1.
        if (positionInPager == -1) {
            gradient.setVisibility(View.GONE);
            gradient2.setVisibility(View.GONE);
        }
        // Runs after the views are bound, because loadTheme colours root and both gradients.
        loadTheme();

        list.setLayoutManager(new LinearLayoutManager(getContext()));
        cardListAdapter = new CardListAdapter();
        fillAdapter();

        list.setAdapter(cardListAdapter);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void loadTheme() {
        super.loadTheme();
        root.setBackgroundColor(QPApp.getApp().getThemeDescriber().color_background);

        gradient.setColorFilter(QPApp.getApp().getThemeDescriber().color_background);
        gradient2.setColorFilter(QPApp.getApp().getThemeDescriber().color_background);
    }

    /**
     * Builds socialItems in the order of the card's items. normalItems follows the declaration
     * order of CardFieldMainType. Each name group becomes one made-up item with id -1 and a
     * FULL_NAME_n subtype; its value is card.getName joined with line breaks. Original items of a
     * name group are not copied across, and items whose data type maps to no CardFieldType are
     * dropped.
     */
    private void separateCardItems() {
        List<CardItem> items = card.getItems();
        // Buckets the non-social items by main type, so later steps can emit them group by group
        // in enum order.
        HashMap<CardFieldMainType, ArrayList<CardItem>> map = new HashMap<>();

        normalItems = new ArrayList<>();
        socialItems = new ArrayList<>();
        for (CardItem item : items) {
            CardFieldType type = CardFieldMainType.get(item.getDataType());
            if (type != null) {
                if (type.getCardFieldSubType().isSocial()) {
                    socialItems.add(item);
                } else {
                    ArrayList<CardItem> list = map.get(type.getCardFieldMainType());
                    if (list == null) {
                        list = new ArrayList<>();
                        map.put(type.getCardFieldMainType(), list);
                    }

                    list.add(item);
                }

            }
        }

        CardFieldMainType[] cardFieldMainTypesValues = CardFieldMainType.values();

        boolean nameItem1Added = false;
        boolean nameItem2Added = false;
        boolean nameItem3Added = false;
        for (CardFieldMainType type : cardFieldMainTypesValues) {
            ArrayList<CardItem> list = map.get(type);

            // For a name group, the grouped items in list are ignored; the made-up full-name item
            // takes their place, and only if getName returns non-null.
            if (type.equals(CardFieldMainType.NAME_GROUP_1)) {
                if (!nameItem1Added) {
                    String fullName = card.getName(type, "\n");
                    if (fullName != null)
                        normalItems.add(new CardItem(-1, CardFieldSubType.FULL_NAME_1.getId(), fullName));
                    nameItem1Added = true;
                }
            } else if (type.equals(CardFieldMainType.NAME_GROUP_2)) {
                if (!nameItem2Added) {
                    String fullName = card.getName(type, "\n");
                    if (fullName != null)
                        normalItems.add(new CardItem(-1, CardFieldSubType.FULL_NAME_2.getId(), fullName));
                    nameItem2Added = true;
                }
            } else if (type.equals(CardFieldMainType.NAME_GROUP_3)) {
                if (!nameItem3Added) {
                    String fullName = card.getName(type, "\n");
                    if (fullName != null)
                        normalItems.add(new CardItem(-1, CardFieldSubType.FULL_NAME_3.getId(), fullName));
                    nameItem3Added = true;
                }
            } else {
                if (list != null) {

                    normalItems.addAll(list);
                }
            }
        }

        // Marks every normal item, made-up name items included, with whether the card is the
        // user's own.
        ArrayList<CardItem> list = new ArrayList<>();
        for (CardItem item : normalItems) {
            item.setOwnCard(card.isOwnCard());
            list.add(item);
        }
        normalItems.clear();
        normalItems.addAll(list);
    }

    /**
     * Can run many times (onChange, note result, visibility events), so each step must be
     * repeatable. The footer is made once and its contents rebuilt each time. The header is
     * inflated again on every call for a card that is not the user's own.
     */
    private void fillAdapter() {
        if (positionInPager < 0) {
            tvTitle.setVisibility(View.GONE);
        } else {
            setTitle();
        }

        separateCardItems();

        // Walks backwards so a removal never shifts an index not yet visited. For example, [a, "",
        // b] keeps index 2, removes index 1, then keeps index 0, leaving [a, b]. Null and empty
        // values are both removed.
        for (int i = normalItems.size() - 1; i >= 0; i--) {
            if ((normalItems.get(i)).getValue() == null || (normalItems.get(i)).getValue().length() == 0) {
                normalItems.remove(i);
            }
        }
        cardListAdapter.setData(normalItems);

        if (footerView == null) {
            LinearLayout footerView = new LinearLayout(getContext());
            ViewGroup.LayoutParams footerViewParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            footerView.setLayoutParams(footerViewParams);
            footerView.setOrientation(LinearLayout.VERTICAL);
            // Top padding is one and a half card-item paddings, truncated to int; a padding of 10
            // px gives 15 px.
            footerView.setPadding(footerView.getPaddingLeft(), (int) (getContext().getResources().getDimensionPixelSize(R.dimen.view_card_item_padding) * 1.5F), footerView.getPaddingRight(), footerView.getPaddingBottom());

            this.footerView = footerView;
            cardListAdapter.setFooterView(footerView);
        }

        // Uses the field, which the block above sets on the first call.
        fillFooterView(footerView);

        if (!card.isOwnCard()) {
            headerView = getHeaderView();
            cardListAdapter.setHeaderView(headerView);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the id so onCreate can find the card again after recreation.
        outState.putLong("card_id", card.getId());
    }

    @Override
    public void onChange(RealmModel realmObject) {
        // A refused session leaves no user (the app is off to the log-in page): nothing to show.
        if (QPApp.getApp().getCurrentUser() == null)
            return;
        if (QPApp.getApp().getCurrentUser().getCardA() != null && QPApp.getApp().getCurrentUser().getCardA().getId() == cardId)
            card = QPApp.getApp().getCurrentUser().getCardA();
        if (QPApp.getApp().getCurrentUser().getCardB() != null && QPApp.getApp().getCurrentUser().getCardB().getId() == cardId)
            card = QPApp.getApp().getCurrentUser().getCardB();
        if (QPApp.getApp().getCurrentUser().getCardC() != null && QPApp.getApp().getCurrentUser().getCardC().getId() == cardId)
            card = QPApp.getApp().getCurrentUser().getCardC();

        fillAdapter();
    }


    @Override
    public void onClick(View view) {
        // Opens note editing for this card. ivNote only gets this listener when getHeaderView
        // allows notes.
        if (view.getId() == R.id.ivNote) {
            Intent intent = new Intent(getContext(), NoteActivity.class);
            intent.putExtra("card_id", card.getId());
            startActivityForResult(intent, NOTE_REQUEST_CODE);

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == NOTE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            fillAdapter();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMessage(SaveCardItemsVisibility.ResponseEvent event) {
        fillAdapter();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusFailure(SaveCardItemsVisibility.FailedEvent event) {
        fillAdapter();
    }


    /**
     * Only the title depends on this refresh; the list is left as it is. The current user is used
     * without the null check that onChange has.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMessage(SetCardData.ResponseEvent event) {
        if (QPApp.getApp().getCurrentUser().getCardA() != null && QPApp.getApp().getCurrentUser().getCardA().getId() == cardId)
            card = QPApp.getApp().getCurrentUser().getCardA();
        if (QPApp.getApp().getCurrentUser().getCardB() != null && QPApp.getApp().getCurrentUser().getCardB().getId() == cardId)
            card = QPApp.getApp().getCurrentUser().getCardB();
        if (QPApp.getApp().getCurrentUser().getCardC() != null && QPApp.getApp().getCurrentUser().getCardC().getId() == cardId)
            card = QPApp.getApp().getCurrentUser().getCardC();
        setTitle();
    }

    /**
     * Builds the profile header. The close area finishes the host activity. The image is hidden
     * when there is no 500 image, or when the card was sent but not received. In both cases the
     * note button is hidden too.
     */
    private View getHeaderView() {
        View profileImageView = LayoutInflater.from(getContext()).inflate(R.layout.view_profile_image, list, false);
        CircleImageView ivImg = profileImageView.findViewById(R.id.ivImg);
        ImageView ivNote = profileImageView.findViewById(R.id.ivNote);
        FrameLayout closeLayout = profileImageView.findViewById(R.id.closeLayout);
        ImageView btnClose = profileImageView.findViewById(R.id.btnClose);
        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });
        ivImg.setStrokeColor(QPApp.getApp().getThemeDescriber().color_primary_1);

        if (card.getImage500() != null) {
            Glide.with(getContext()).load(card.getImage500()).placeholder(R.drawable.ic_user).centerCrop().into(ivImg);
        } else {
            ivImg.setVisibility(View.GONE);
            ivNote.setVisibility(View.GONE);
        }

        if (card.isSent() && !card.isReceived()) {
            ivImg.setVisibility(View.GONE);
            ivNote.setVisibility(View.GONE);
        }

        // Notes can be opened only for a card that is neither in contacts nor saved; otherwise the
        // listener is cleared and the button hidden.
        if (!card.isExistingInContacts() && !card.isSaved()) {
            ivNote.setOnClickListener(this);
        } else {
            ivNote.setOnClickListener(null);
            ivNote.setVisibility(View.GONE);
        }

        Theme.load("ic_note.png", ivNote);
        Theme.load("ic_close.png", btnClose);

        return profileImageView;
    }

    /**
     * Clears the footer first, because fillAdapter reuses the same footer view on every refill.
     */
    private void fillFooterView(LinearLayout footer) {
        footer.removeAllViews();

        if (!socialItems.isEmpty())
            footer.addView(new CircleTableLayout(getActivity(), socialItems, CircleTableLayout.ShowType.CARD));

        // A note row appears only on another person's card that has a non-empty comment.
        if (!card.isOwnCard() && card.getComment() != null && card.getComment().length() > 0)
            footer.addView(getNoteView());
    }

    private View getNoteView() {
        View noteView = LayoutInflater.from(getContext()).inflate(R.layout.view_note_row, list, false);
        FontTextView tvNoteTitle = noteView.findViewById(R.id.tvNoteTitle);
        FontTextView tvNote = noteView.findViewById(R.id.tvNote);
        View vSeparator = noteView.findViewById(R.id.vSeparator);

        tvNoteTitle.setTextColor(QPApp.getApp().getThemeDescriber().color_primary_1);
        tvNote.setTextColor(QPApp.getApp().getThemeDescriber().color_text_01);
        vSeparator.setBackgroundColor(QPApp.getApp().getThemeDescriber().color_primary_1);

        tvNote.setText(card.getComment());

        return noteView;
    }

    /**
     * Always shows the same "my card" string, whatever card is shown.
     */
    private void setTitle() {
        tvTitle.setText(R.string.my_card);
    }

}
