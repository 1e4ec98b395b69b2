/*
 * Lists the cards the current user has sent, following the received list without its SendCard
 * handling. GetSentCards replies and failures arrive on the EventBus. After one second the overlay
 * is hidden and the list is rebuilt from the stored sent cards, newest first, with a Realm change
 * listener redrawing the adapter. Deleting goes through DeleteSentCardEvent and the server
 * request. On success the card is removed from both the adapter's list and the Realm, with the
 * listener paused for two seconds.
 */
package me.brivira.sendeeapp.fragment;

import android.os.Handler;
import android.view.View;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmList;
import io.realm.RealmResults;
import io.realm.Sort;

import me.brivira.sendeeapp.QPApp;
import me.brivira.sendeeapp.activity.BaseActivity;
import me.brivira.sendeeapp.model.Card;
import me.brivira.sendeeapp.model.events.DeleteSentCardEvent;
import me.brivira.sendeeapp.network.request.DeleteSentCard;
import me.brivira.sendeeapp.network.request.GetSentCards;
import me.brivira.sendeeapp.network.response.BaseResponse;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SentCardsFragment extends AbsMyCardsFragment {

    /**
     * Holds only the delayed listener re-add, which onDestroyView cancels.
     */
    private Handler handler = new Handler();
    private Runnable addChangeListenerRunnable;
    /**
     * Set by the latest delete click and read by the delete reply. It is cleared after a
     * successful removal.
     */
    private Card cardToDelete;

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (addChangeListenerRunnable != null) {
            handler.removeCallbacks(addChangeListenerRunnable);
        }
        // The list lets go of this view's adapter; the next view's list fill listens again.
        if (QPApp.getApp().getCurrentUser() != null) {
            QPApp.getApp().getCurrentUser().getSentCards().removeAllChangeListeners();
        }
    }

    @Override
    public void apiCall() {
        new GetSentCards(QPApp.getApp().getCurrentUser()).makeRequest((BaseActivity)getActivity());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMessage(GetSentCards.ResponseEvent response) {
        // Success and failure both wait one second on the main thread before touching the views.
        new Handler().postDelayed(() -> {
            progressbarContainer.setVisibility(View.GONE);
            getPactivity().setAlphas();
            fillAdapter();
        },1000);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusFailure(GetSentCards.FailedEvent response) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Failure still fills the list from the locally stored sent cards before showing
                // the error.
                fillAdapter();
                progressbarContainer.setVisibility(View.GONE);
                showErrorSnackBar(root, response.getThrowable());
            }
        },1000);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMessage(DeleteSentCard.ResponseEvent response) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                progressbarContainer.setVisibility(View.GONE);
                BaseResponse baseResponse = response.getResponse().body();
                // An error in the body leaves the card listed and cardToDelete set. This handler
                // shows no message for it.
                if (!baseResponse.hasError()) {
                    if (cardToDelete == null) {
                        return;
                    }

                    // The default Realm runs a synchronous transaction and is closed as soon as
                    // the transaction returns.
                    Realm realm = Realm.getDefaultInstance();
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            int realmCardIndex = adapter.getData().indexOf(cardToDelete);
                            // Detaching first keeps the Realm deletion below from firing
                            // notifyDataSetChanged on top of the single-item removal.
                            QPApp.getApp().getCurrentUser().getSentCards().removeAllChangeListeners();
                            adapter.getData().remove(realmCardIndex);
                            adapter.notifyItemRemoved(adapter.realDataPosition(realmCardIndex));
                            // deleteFromRealm applies only to managed objects.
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

                    // After two seconds the listener comes back through addChangeListener, which
                    // first drops any listener still attached.
                    handler.postDelayed(addChangeListenerRunnable, 2000);
                }
            }
        },1000);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusFailure(DeleteSentCard.FailedEvent response) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                progressbarContainer.setVisibility(View.GONE);
                showErrorSnackBar(root, response.getThrowable());
            }
        },1000);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeleteButtonClicked(DeleteSentCardEvent deleteSentCardEvent) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                progressbarContainer.setVisibility(View.VISIBLE);
                // A later click before the reply replaces the recorded card.
                cardToDelete = deleteSentCardEvent.card;
                new DeleteSentCard(QPApp.getApp().getCurrentUser(), deleteSentCardEvent.card).
                        makeRequest((BaseActivity) getActivity());
            }
        },1000);
    }

    private void fillAdapter() {
        RealmResults<Card> cards = QPApp.getApp().getCurrentUser().getSentCards().
                sort("dateCreated", Sort.DESCENDING);

        // The copy into an unmanaged RealmList keeps the adapter's list separate from the stored
        // one, so removing from it leaves the Realm as it is.
        RealmList<Card> properCards = new RealmList<>();
        properCards.addAll(cards);
        setCards(properCards);
        addChangeListener();
    }

    private void addChangeListener() {
        // The listener of an earlier fill is dropped, so the list keeps one.
        QPApp.getApp().getCurrentUser().getSentCards().removeAllChangeListeners();
        QPApp.getApp().getCurrentUser().getSentCards().addChangeListener(new RealmChangeListener<RealmList<Card>>() {
            @Override
            public void onChange(RealmList<Card> cards) {
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public boolean isSentFragment() {
        return true;
    }
}
