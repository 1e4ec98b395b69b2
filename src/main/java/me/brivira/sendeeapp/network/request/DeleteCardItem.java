/*
 * Deletes a batch of card items in one authenticated call by sending their data ids, then posts
 * the outcome on the default EventBus. The body is JSON text built with org.json and sent as
 * text/plain. The items themselves are left unchanged when the response arrives.
 */
package me.brivira.sendeeapp.network.request;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import me.brivira.sendeeapp.model.CardItem;
import me.brivira.sendeeapp.model.User;
import me.brivira.sendeeapp.network.ApiCall;
import me.brivira.sendeeapp.network.response.BaseResponse;
import me.brivira.sendeeapp.network.response.DeleteCardItemResponseData;
import me.brivira.sendeeapp.network.response.eventbus.EventBusFailure;
import me.brivira.sendeeapp.network.response.eventbus.EventBusResponse;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class DeleteCardItem extends BaseRequest<DeleteCardItemResponseData> {

    /**
     * Gson shape holding a single id under cardDataId.
     */
    public static class DeleteCardItemRequestBody {

        @SerializedName("cardDataId")
        final long cardDataId;

        public DeleteCardItemRequestBody(long cardDataId) {
            this.cardDataId = cardDataId;
        }

    }

    private User user;
    private ArrayList<CardItem> cardItems;

    public DeleteCardItem(User user, ArrayList<CardItem> items) {
        this.user = user;
        this.cardItems = items;
    }

    @Override
    public Call<BaseResponse<DeleteCardItemResponseData>> getCall() {

        // Ids are read from the items when the call is built, so each item must already carry its
        // data id, such as one set by CreateCardItem.
        RequestBody body = RequestBody.create(MediaType.parse("text/plain"), getJSON().toString());
        return ApiCall
                .getInstance()
                .getApi()
                .deleteCardItem(user.getSessionToken(), body);
    }

    @Override
    public void eventBusResponsePost(Call<BaseResponse<DeleteCardItemResponseData>> call, Response<BaseResponse<DeleteCardItemResponseData>> response) {
        // Called only for responses with a body; the event carries the call and the response
        // unchanged.
        EventBus.getDefault().post(new DeleteCardItem.ResponseEvent(call, response));
    }

    @Override
    public void eventBusFailurePost(Call<BaseResponse<DeleteCardItemResponseData>> call, Throwable t) {
        EventBus.getDefault().post(new DeleteCardItem.FailedEvent(call, t));
    }

    /**
     * Builds {"cardDataIdArray":[...]} in list order: items with ids 4 and 9 give
     * {"cardDataIdArray":[4,9]}, and an empty list gives an empty array.
     */
    private JSONObject getJSON() {
        JSONObject result = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            for (CardItem cardItem : cardItems) {
                jsonArray.put(cardItem.getCardDataId());
            }
            result.put("cardDataIdArray", jsonArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Request-specific event types for subscribers.
     */
    public class FailedEvent extends EventBusFailure<BaseResponse<DeleteCardItemResponseData>> {
        public FailedEvent(Call<BaseResponse<DeleteCardItemResponseData>> call, Throwable t) {
            super(call, t);
        }
    }

    public class ResponseEvent extends EventBusResponse<BaseResponse<DeleteCardItemResponseData>> {
        public ResponseEvent(Call<BaseResponse<DeleteCardItemResponseData>> call, Response<BaseResponse<DeleteCardItemResponseData>> response) {
            super(call, response);
        }
    }

}
