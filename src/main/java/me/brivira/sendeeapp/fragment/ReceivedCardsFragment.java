/*
 * Lists the cards the current user has received and handles their deletion. apiCall asks the
 * server for the list. When the reply or failure arrives on the EventBus, a one-second delayed
 * step hides the overlay and rebuilds the adapter from the stored received cards, newest first,
 * then attaches a Realm change listener that redraws the adapter. A delete click records the card
 * and sends a delete request. On success the card leaves both the adapter and the Realm, with the
 * listener detached and attached again two seconds later. A SendCard reply marks the matching
 * listed card as sent.
 */
package me.brivira.sendeeapp.fragment;

import android.os.Handler;
import android.view.View;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmList;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.List;

import me.brivira.sendeeapp.QPApp;
import me.brivira.sendeeapp.activity.BaseActivity;
import me.brivira.sendeeapp.model.Card;
import me.brivira.sendeeapp.model.events.DeleteGotCardEvent;
import me.brivira.sendeeapp.network.request.DeleteGotCard;
import me.brivira.sendeeapp.network.request.GetReceivedCards;
import me.brivira.sendeeapp.network.request.SendCard;
import me.brivira.sendeeapp.network.response.BaseResponse;
import me.brivira.sendeeapp.network.response.SendCardData;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ReceivedCardsFragment extends AbsMyCardsFragment {

    /**
     * Used only for the delayed re-adding of the change listener, so onDestroyView can cancel that
     * one runnable.
     */
    private Handler handler = new Handler();
    private Runnable addChangeListenerRunnable;
    /**
     * Card of the latest delete click, read when the delete reply arrives. It is null once a
     * successful removal has been handled.
     */
    private Card cardToDelete;

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (addChangeListenerRunnable != null) {
            // Drops a pending listener re-add so it cannot run after this view is gone.
            handler.removeCallbacks(addChangeListenerRunnable);
        }
        // The list lets go of this view's adapter; the next view's list fill listens again.
        if (QPApp.getApp().getCurrentUser() != null) {
            QPApp.getApp().getCurrentUser().getReceivedCards().removeAllChangeListeners();
        }
    }

    @Override
    public void apiCall() {
        new GetReceivedCards(QPApp.getApp().getCurrentUser()).makeRequest((BaseActivity)getActivity());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMessage(SendCard.ResponseEvent response) {
        BaseResponse<SendCardData> baseResponse = response.getResponse().body();
        // Only a reply without an error changes anything. The first Card whose id matches the sent
        // card's id is flagged and redrawn, and the loop stops there.
        if (!baseResponse.hasError()) {
            long cardId = baseResponse.getData().getCardId();
            // adapter data may hold non-card items (e.g. headers)
            List cards = adapter.getData();
            for (int i = 0; i < cards.size(); i++) {
                if (cards.get(i) instanceof Card) {
                    Card card = (Card) cards.get(i);
                    if (cardId == card.getId()) {
                        card.setSent(true);
                        adapter.notifyItemChanged(i);
                        break;
                    }
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMessage(GetReceivedCards.ResponseEvent response) {
        // Success and failure both wait one second before hiding the overlay and filling the list.
        // new Handler() here posts to the main thread, where EventBus delivers this event.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                progressbarContainer.setVisibility(View.GONE);
                getPactivity().setAlphas();
                fillAdapter();
            }
        },1000);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusFailure(GetReceivedCards.FailedEvent response) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                progressbarContainer.setVisibility(View.GONE);
                // On failure the list is still filled from the locally stored cards, so earlier
                // data stays visible beside the error.
                fillAdapter();
                showErrorSnackBar(root, response.getThrowable());
            }
        },1000);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMessage(DeleteGotCard.ResponseEvent response) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                progressbarContainer.setVisibility(View.GONE);
                BaseResponse baseResponse = response.getResponse().body();
                if (!baseResponse.hasError()) {
                    if (cardToDelete == null) {
                        return;
                    }

                    // executeTransaction runs the block synchronously on this thread, so the
                    // instance can be closed right after it.
                    Realm realm = Realm.getDefaultInstance();
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            // This is the position in the adapter's own list. realDataPosition
                            // converts it before the adapter is notified.
                            int realmCardIndex = adapter.getData().indexOf(cardToDelete);
                            // The listener is detached before the card leaves the Realm, so the
                            // deletion does not fire notifyDataSetChanged on top of the
                            // single-item removal. It is attached again two seconds later.
                            QPApp.getApp().getCurrentUser().getReceivedCards().removeAllChangeListeners();
                            adapter.getData().remove(realmCardIndex);
                            adapter.notifyItemRemoved(adapter.realDataPosition(realmCardIndex));
                            // Only a managed object can be deleted from the Realm.
                            if (cardToDelete.isManaged()) {
                                cardToDelete.deleteFromRealm();
                            }
                        }
                    });
                    realm.close();
                    // The recorded card is used up: a reply to an earlier click removes nothing more.
                    cardToDelete = null;
                    addChangeListenerRunnable = new Runnable() {
                        @Override
                        public void run() {
                            addChangeListener();
                        }
                    };

                    // Two seconds after the removal the listener is attached again. onDestroyView
                    // cancels this if the view goes first.
                    handler.postDelayed(addChangeListenerRunnable, 2000);
                }
            }
        },1000);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusFailure(DeleteGotCard.FailedEvent response) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                progressbarContainer.setVisibility(View.GONE);
                showErrorSnackBar(root, response.getThrowable());
            }
        },1000);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeleteButtonClicked(DeleteGotCardEvent deleteGotCardEvent) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                progressbarContainer.setVisibility(View.VISIBLE);
                // Recorded before the request so the reply handler knows which card to drop. A
                // second click before the reply replaces it.
                cardToDelete = deleteGotCardEvent.card;
                new DeleteGotCard(QPApp.getApp().getCurrentUser(), deleteGotCardEvent.card).
                        makeRequest((BaseActivity) getActivity());
            }
        },1000);
    }

    private void fillAdapter() {
        RealmResults<Card> cards = QPApp.getApp().getCurrentUser().getReceivedCards().
                sort("dateCreated", Sort.DESCENDING);

        // The sorted results are copied into a new unmanaged RealmList. The adapter's list is
        // therefore separate from the stored one, and removing from it changes only what is shown.
        RealmList<Card> properCards = new RealmList<>();
        properCards.addAll(cards);
        setCards(properCards);
        addChangeListener();
    }

    private void addChangeListener() {
        // The listener of an earlier fill is dropped, so the list keeps one.
        QPApp.getApp().getCurrentUser().getReceivedCards().removeAllChangeListeners();
        QPApp.getApp().getCurrentUser().getReceivedCards().addChangeListener(new RealmChangeListener<RealmList<Card>>() {
            @Override
            public void onChange(RealmList<Card> cards) {
                // Any change to the stored received-cards list redraws the whole adapter.
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public boolean isSentFragment() {
        return false;
    }
}
