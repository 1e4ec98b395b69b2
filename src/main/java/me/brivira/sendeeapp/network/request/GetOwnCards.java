/*
 * Loads the user's own cards from the server by session token and user id. On a response it
 * replaces the locally stored cards A, B and C with the returned ones, then tells subscribers. The
 * replacement runs in one Realm transaction on the default instance, and that instance is closed
 * before the ResponseEvent is posted, so subscribers find the new cards already stored. Each
 * stored card is marked as the user's own and given its letter, and handleQSP flags its first
 * email, phone and address items as QSP. A failure is posted as a FailedEvent and changes nothing
 * locally.
 */
package me.brivira.sendeeapp.network.request;

import com.google.gson.annotations.SerializedName;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;

import me.brivira.sendeeapp.model.Card;
import me.brivira.sendeeapp.model.CardFieldMainType;
import me.brivira.sendeeapp.model.CardFieldSubType;
import me.brivira.sendeeapp.model.CardFieldType;
import me.brivira.sendeeapp.model.CardItem;
import me.brivira.sendeeapp.model.Cards;
import me.brivira.sendeeapp.model.User;
import me.brivira.sendeeapp.network.ApiCall;
import me.brivira.sendeeapp.network.response.BaseResponse;
import me.brivira.sendeeapp.network.response.OwnCardResponseData;
import me.brivira.sendeeapp.network.response.eventbus.EventBusFailure;
import me.brivira.sendeeapp.network.response.eventbus.EventBusResponse;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;

public class GetOwnCards extends BaseRequest<OwnCardResponseData> {

    /**
     * Supplies the session token and user id for the request, and is the owner whose card slots
     * are rewritten when the response arrives.
     */
    private User user;

    public GetOwnCards(User user) {
        this.user = user;
    }

    @Override
    public Call<BaseResponse<OwnCardResponseData>> getCall() {
        return ApiCall.getInstance().getApi().getOwnCards(user.getSessionToken(), new GetOwnCardsRequestBody(user.getUserId()));
    }

    @Override
    public void eventBusResponsePost(Call<BaseResponse<OwnCardResponseData>> call, final Response<BaseResponse<OwnCardResponseData>> response) {

        // executeTransaction runs the block synchronously and commits it, so the stored cards are
        // in place before close() runs and before the event is posted.
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                if (user != null) {

                    // The old cards are removed before the response body is inspected. They are
                    // gone even when the body carries no data, no cards, or only some of the
                    // three.
                    if (user.getCardA() != null) RealmObject.deleteFromRealm(user.getCardA());
                    if (user.getCardB() != null) RealmObject.deleteFromRealm(user.getCardB());
                    if (user.getCardC() != null) RealmObject.deleteFromRealm(user.getCardC());

                    if (response.body().getData() != null) {
                        Cards cards = response.body().getData().getCards();
                        if (cards != null) {
                            Card cardA = cards.getA();
                            Card cardB = cards.getB();
                            Card cardC = cards.getC();
                            // Each card that is present is flagged as own and lettered before
                            // copyToRealmOrUpdate, so those values are saved with it. The managed
                            // copy that call returns, not the response object, is what gets linked
                            // to the user. A card missing from the response leaves its slot
                            // untouched after the deletion above.
                            if (cardA != null) {
                                cardA.setOwnCard(true);
                                cardA.setLetter("A");
                                if (cardA.getItems() != null){
                                    handleQSP(cardA.getItems());
                                }
                                Card cardAStored = realm.copyToRealmOrUpdate(cardA);
                                user.setCardA(cardAStored);
                            }

                            if (cardB != null) {
                                cardB.setOwnCard(true);
                                cardB.setLetter("B");
                                if (cardB.getItems() != null){
                                    handleQSP(cardB.getItems());
                                }
                                Card cardBStored = realm.copyToRealmOrUpdate(cardB);
                                user.setCardB(cardBStored);
                            }

                            if (cardC != null) {
                                cardC.setOwnCard(true);
                                cardC.setLetter("C");
                                if (cardC.getItems() != null){
                                    handleQSP(cardC.getItems());
                                }
                                Card cardCStored = realm.copyToRealmOrUpdate(cardC);
                                user.setCardC(cardCStored);
                            }
                        }
                    }
                }
            }
        });
        realm.close();


        EventBus.getDefault().post(new GetOwnCards.ResponseEvent(call, response));

    }

    /**
     * For each of three kinds (email, phone number and address), flags the first item in list
     * order whose subtype is one of those checked below, then stops looking for that kind. List
     * order decides, not the order of the checks: for items [WORK_PHONE, MOBILE], only the
     * WORK_PHONE item is flagged. Items whose data type maps to no CardFieldType are skipped.
     * Items with other subtypes do not end the search, and flags already set on items are never
     * cleared.
     */
    private void handleQSP(RealmList<CardItem> items) {

        boolean isEmailFound = false;
        boolean isPhoneFound = false;
        boolean isAddressFound = false;

        for (CardItem item : items) {
            CardFieldType type = CardFieldMainType.get(item.getDataType());
            if (type == null) continue;
            CardFieldMainType mainType = type.getCardFieldMainType();
            CardFieldSubType subType = type.getCardFieldSubType();

            // The found flag stops a second matching email from being flagged. Any of the three
            // listed subtypes counts equally.
            if (mainType.equals(CardFieldMainType.EMAIL) && !isEmailFound){
                if (subType.equals(CardFieldSubType.HOME_EMAIL)){
                    item.setQSP(true);
                    isEmailFound =true;
                } else if (subType.equals(CardFieldSubType.WORK_EMAIL)) {
                    item.setQSP(true);
                    isEmailFound =true;
                } else if (subType.equals(CardFieldSubType.INDIVIDUAL_EMAIL)) {
                    item.setQSP(true);
                    isEmailFound =true;
                }
            }

            if (mainType.equals(CardFieldMainType.PHONE_NUMBERS) && !isPhoneFound){
                if (subType.equals(CardFieldSubType.MOBILE)){
                    item.setQSP(true);
                    isPhoneFound = true;
                } else if (subType.equals(CardFieldSubType.WORK_PHONE)) {
                    item.setQSP(true);
                    isPhoneFound = true;
                } else if (subType.equals(CardFieldSubType.HOME_PHONE)) {
                    item.setQSP(true);
                    isPhoneFound = true;
                } else if (subType.equals(CardFieldSubType.INDIVIDUAL_PHONE)) {
                    item.setQSP(true);
                    isPhoneFound = true;
                }
            }

            // The same first-match rule applies to addresses, with home, work and individual
            // subtypes qualifying.
            if (mainType.equals(CardFieldMainType.ADDRESS)&& !isAddressFound){
                if (subType.equals(CardFieldSubType.HOME_ADDRESS)){
                    item.setQSP(true);
                    isAddressFound = true;
                } else if (subType.equals(CardFieldSubType.WORK_ADDRESS)) {
                    item.setQSP(true);
                    isAddressFound = true;
                } else if (subType.equals(CardFieldSubType.INDIVIDUAL_ADDRESS)) {
                    item.setQSP(true);
                    isAddressFound = true;
                }
            }
        }
    }

    @Override
    public void eventBusFailurePost(Call<BaseResponse<OwnCardResponseData>> call, Throwable t) {
        // No transaction runs on failure, so the stored cards stay as they were.
        EventBus.getDefault().post(new GetOwnCards.FailedEvent(call, t));
    }

    public class ResponseEvent extends EventBusResponse<BaseResponse<OwnCardResponseData>> {
        public ResponseEvent(Call<BaseResponse<OwnCardResponseData>> call, Response<BaseResponse<OwnCardResponseData>> response) {
            super(call, response);
        }

    }

    public class FailedEvent extends EventBusFailure<BaseResponse<OwnCardResponseData>> {
        public FailedEvent(Call<BaseResponse<OwnCardResponseData>> call, Throwable t) {
            super(call, t);
        }

    }

    /**
     * Gson serializes this as a JSON object with a single userId field.
     */
    public static class GetOwnCardsRequestBody {

        @SerializedName("userId")
        final long userId;

        public GetOwnCardsRequestBody(long userId) {
            this.userId = userId;
        }
    }
}
