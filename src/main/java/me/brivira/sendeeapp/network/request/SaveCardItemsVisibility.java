/*
 * Sends the visibility of every item in one card, authorised by the user's session token, and
 * saves the card into the default Realm with insertOrUpdate once the call ends. The card is
 * written after both a reply and a transport failure, so the local visibility is kept whatever the
 * server answered. ResponseEvent or FailedEvent is then posted.
 */
package me.brivira.sendeeapp.network.request;

import io.realm.Realm;

import me.brivira.sendeeapp.model.Card;
import me.brivira.sendeeapp.model.CardItem;
import me.brivira.sendeeapp.model.User;
import me.brivira.sendeeapp.network.ApiCall;
import me.brivira.sendeeapp.network.response.BaseResponse;
import me.brivira.sendeeapp.network.response.SaveCardItemsVisibilityData;
import me.brivira.sendeeapp.network.response.eventbus.EventBusFailure;
import me.brivira.sendeeapp.network.response.eventbus.EventBusResponse;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class SaveCardItemsVisibility extends BaseRequest<SaveCardItemsVisibilityData>{

    private User user;
    private Card card;
    public SaveCardItemsVisibility(User user, Card card) {
        this.user = user;
        this.card = card;
    }

    @Override
    public Call<BaseResponse<SaveCardItemsVisibilityData>> getCall() {
        // For a card with letter "A" and two items, the text is
        // {"cardName":[{"cardId":…,"name":…}],"dataList":{"A":[{"cardDataId":…,"visible":true},{"cardDataId":…,"visible":false}]}}.
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray cardNameArray = new JSONArray();
            JSONObject cardNameObject = new JSONObject();
            cardNameObject.put("cardId", card.getId());
            cardNameObject.put("name", card.getCardName());
            // cardName is an array holding a single entry for this card.
            cardNameArray.put(cardNameObject);
            jsonObject.put("cardName", cardNameArray);

            JSONArray dataListArray = new JSONArray();
            for (CardItem item: card.getItems()) {
                JSONObject dataListObject = new JSONObject();
                dataListObject.put("cardDataId", item.getCardDataId());
                // The visible value comes from isVisibleByDefault on each item.
                dataListObject.put("visible", item.isVisibleByDefault());
                dataListArray.put(dataListObject);
            }
            // This object wraps the item array under the card's letter; the loop's object of the
            // same name was scoped to the loop.
            JSONObject  dataListObject = new JSONObject();

            dataListObject.put(card.getLetter(), dataListArray);
            jsonObject.put("dataList", dataListObject);
        } catch (JSONException e) {}

        RequestBody body = RequestBody.create(MediaType.parse("text/plain"), jsonObject.toString());
        return ApiCall.getInstance().getApi().saveCardItemsVisibility(user.getSessionToken(), body);
    }

    @Override
    public void eventBusResponsePost(Call<BaseResponse<SaveCardItemsVisibilityData>> call, Response<BaseResponse<SaveCardItemsVisibilityData>> response) {
        // Reply bodies are not checked for hasError; the card is stored either way.
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Writes the card's current state, including each item's visibility, and updates a
                // stored card with the same primary key.
                Realm.getDefaultInstance().insertOrUpdate(card);
            }
        });
        EventBus.getDefault().post(new ResponseEvent(call, response));
    }

    @Override
    public void eventBusFailurePost(Call<BaseResponse<SaveCardItemsVisibilityData>> call, Throwable t) {
        // The same save runs on a transport failure, so the local change survives even when the
        // server never received it.
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                Realm.getDefaultInstance().insertOrUpdate(card);
            }
        });
        EventBus.getDefault().post(new FailedEvent(call, t));
    }

    public class ResponseEvent extends EventBusResponse<BaseResponse<SaveCardItemsVisibilityData>> {

        public ResponseEvent(Call<BaseResponse<SaveCardItemsVisibilityData>> call, Response<BaseResponse<SaveCardItemsVisibilityData>> response) {
            super(call, response);
        }
    }

    public class FailedEvent extends EventBusFailure<BaseResponse<SaveCardItemsVisibilityData>> {

        public FailedEvent(Call<BaseResponse<SaveCardItemsVisibilityData>> call, Throwable t) {
            super(call, t);
        }
    }
}
