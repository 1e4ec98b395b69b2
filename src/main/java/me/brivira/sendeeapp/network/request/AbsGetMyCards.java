/*
 * Writes a server list of card groups into the default Realm for the current user, then hands the
 * response to the subclass. Subclasses pick the received or the sent list through isReceived and
 * decide through clearReceivedCards whether that list is emptied first. They get the outcome
 * through postResponse or postFailed. All writes, the clearing included, happen in one transaction
 * that is committed before the Realm is closed and postResponse runs. Each group's name, images
 * and user id are copied onto its cards, and a group with no card list becomes one locally
 * numbered card.
 */
package me.brivira.sendeeapp.network.request;

import android.util.Log;

import io.realm.Realm;

import java.util.List;

import me.brivira.sendeeapp.PreferencesManager;
import me.brivira.sendeeapp.QPApp;
import me.brivira.sendeeapp.model.Card;
import me.brivira.sendeeapp.model.ReceivedCards;
import me.brivira.sendeeapp.model.User;
import me.brivira.sendeeapp.network.response.BaseResponse;

import retrofit2.Call;
import retrofit2.Response;

public abstract class AbsGetMyCards extends BaseRequest<List<ReceivedCards>> {

    /**
     * Kept for subclasses; the storing code below works on QPApp's current user, not on this
     * field.
     */
    protected User user;

    public AbsGetMyCards(User user) {
        this.user = user;
    }

    /**
     * True selects the current user's received list and marks written cards received; false
     * selects the sent list and marks them sent.
     */
    public abstract boolean isReceived();

    public abstract void postResponse(Call<BaseResponse<List<ReceivedCards>>> call,
                                      Response<BaseResponse<List<ReceivedCards>>> response);

    public abstract void postFailed(Call<BaseResponse<List<ReceivedCards>>> call, Throwable t);

    /**
     * Default true: the chosen list is emptied inside the transaction before this response's cards
     * are added, so the list is rebuilt rather than extended.
     */
    protected boolean clearReceivedCards() {
        return true;
    }

    @Override
    public void eventBusResponsePost(Call<BaseResponse<List<ReceivedCards>>> call, Response<BaseResponse<List<ReceivedCards>>> response) {
        // Opened on every call and closed before postResponse, whether or not anything was
        // written.
        Realm realm = Realm.getDefaultInstance();
        // With no body or no data nothing is written, but postResponse still runs.
        if (response != null && response.body() != null && response.body().getData() != null) {
            List<ReceivedCards> responseReceivedCards = response.body().getData();
            realm.beginTransaction();
            // subclasses may keep the already stored cards instead of replacing them
            if (clearReceivedCards()) {
                if (isReceived())
                    QPApp.getApp().getCurrentUser().getReceivedCards().clear();
                else
                    QPApp.getApp().getCurrentUser().getSentCards().clear();
            }

            if (responseReceivedCards != null) {
                for (ReceivedCards localReceived : responseReceivedCards) {
                    List<Card> tmpReceivedCards = localReceived.getCards();
                    if (tmpReceivedCards != null) {
                        for (Card card : tmpReceivedCards) {

                            // add card but keep flag saved
                            if (!QPApp.getApp().getCurrentUser().hasCard(card.getId())) {
                                // The stored copy, if any, is read before the write so its saved
                                // and saveChecked flags can be carried onto the incoming card and
                                // survive copyToRealmOrUpdate.
                                final Card savedCard = realm.where(Card.class).equalTo("cardId", card.getId()).findFirst();
                                // First and last name joined by a space: Ann and Lee give "Ann
                                // Lee", Ann alone gives "Ann " with a trailing space, Lee alone
                                // gives "Lee", and neither gives an empty name.
                                StringBuilder builder = new StringBuilder();
                                if (localReceived.getFirstName() != null) {
                                    builder.append(localReceived.getFirstName()).append(" ");
                                }
                                if (localReceived.getLastName() != null) {
                                    builder.append(localReceived.getLastName());
                                }
                                card.setName(builder.toString());
                                // Images and user id come from the group, so every card of one
                                // group shares them.
                                card.setImage200(localReceived.getImages().getX200());
                                card.setImage500(localReceived.getImages().getX500());
                                card.setImageOriginal(localReceived.getImages().getOriginal());
                                card.setUserId(localReceived.getUserId());
                                if (isReceived())
                                    card.setReceived(true);
                                else
                                    card.setSent(true);

                                card.setFirstName(localReceived.getFirstName());
                                card.setSecondName(localReceived.getLastName());

                                if (savedCard != null) {
                                    card.setSaved(savedCard.isSaved());
                                    card.setSaveChecked(savedCard.isSaveChecked());
                                }

                                // A type equal to email in any letter case is stored as lowercase
                                // email together with the group's email, and any other non-null
                                // type becomes data. A null type leaves type and email unset.
                                if (localReceived.getType() != null) {
                                    if (localReceived.getType().equalsIgnoreCase("email")) {
                                        card.setType("email");
                                        card.setEmail(localReceived.getEmail());
                                    } else {
                                        card.setType("data");
                                    }
                                }

                                // The managed object returned here is the one flagged and added to
                                // the list; changes to it inside the open transaction are saved on
                                // commit.
                                final Card c = realm.copyToRealmOrUpdate(card);

                                // saveChecked ends true on every card written here, whether or not
                                // it was carried over from the stored copy.
                                if (!c.isSaveChecked()) {
                                    Log.i("QuickPass", "Check in contacts");

                                    c.setSaveChecked(true);
                                } else {
                                    Log.i("QuickPass", "Already checked");
                                }

                                if (isReceived()) {
                                    QPApp.getApp().getCurrentUser().getReceivedCards().add(c);
                                } else {
                                    QPApp.getApp().getCurrentUser().getSentCards().add(c);
                                }
                            }
                        }
                    } else {
                        // Group without a card list: one new card with a local id, filled only
                        // with type, email and date, not with name or images; the date is copied
                        // only when the type is non-null.
                        Card card = new Card();

                        // local ids for email cards count down from Long.MAX_VALUE
                        long cardId = PreferencesManager.getPreferences(QPApp.getApp().getContext()).getLong("EMAIL_CARD_ID", 0);
                        // Counter 0 gives id Long.MAX_VALUE, counter 1 gives Long.MAX_VALUE - 1;
                        // commit writes the incremented counter synchronously, before the next
                        // group is handled.
                        card.setCardId(Long.MAX_VALUE - cardId);
                        PreferencesManager.getEditor(QPApp.getApp().getContext()).putLong("EMAIL_CARD_ID", cardId + 1).commit();


                        if (localReceived.getType() != null) {
                            if (localReceived.getType().equalsIgnoreCase("email")) {
                                card.setType("email");
                                card.setEmail(localReceived.getEmail());
                            } else {
                                card.setType("data");
                            }
                            card.setDate(localReceived.getDate());
                        }
                        final Card c = realm.copyToRealmOrUpdate(card);

                        if (!c.isSaveChecked()) {
                            Log.i("QuickPass", "Check in contacts");

                            c.setSaveChecked(true);
                        } else {
                            Log.i("QuickPass", "Already checked");
                        }
                        if (isReceived()) {
                            QPApp.getApp().getCurrentUser().getReceivedCards().add(c);
                        } else {
                            QPApp.getApp().getCurrentUser().getSentCards().add(c);
                        }
                    }
                }
            }
            realm.commitTransaction();
        }
        realm.close();
        postResponse(call, response);
    }

    @Override
    public void eventBusFailurePost(Call<BaseResponse<List<ReceivedCards>>> call, Throwable t) {
        // Failures write nothing to the Realm and go straight to the subclass.
        postFailed(call, t);
    }

}
