/*
 * Uploads a batch of card items in one authenticated call and, on success, copies the server's new
 * data ids back onto the same items before announcing the result on the default EventBus. The body
 * is built by hand with org.json and sent as text/plain rather than through a Gson body object.
 * The item list is the caller's own, so the ids show up on the caller's objects.
 */
package me.brivira.sendeeapp.network.request;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import me.brivira.sendeeapp.model.CardItem;
import me.brivira.sendeeapp.model.User;
import me.brivira.sendeeapp.network.ApiCall;
import me.brivira.sendeeapp.network.response.BaseResponse;
import me.brivira.sendeeapp.network.response.CreateCardItemResponseData;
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

public class CreateCardItem extends BaseRequest<CreateCardItemResponseData> {


    /**
     * Gson shape of one item, with the same keys getJSON writes for each array entry.
     */
    public static class CreateCardItemRequestBody {

        @SerializedName("dataType")
        final int dataType;

        @SerializedName("A")
        final boolean A;

        @SerializedName("B")
        final boolean B;

        @SerializedName("C")
        final boolean C;

        @SerializedName("parameter")
        final String parameter;

        @SerializedName("value")
        final String value;

        public CreateCardItemRequestBody(int dataType, boolean a, boolean b, boolean c, String parameter, String value) {
            this.dataType = dataType;
            A = a;
            B = b;
            C = c;
            this.parameter = parameter;
            this.value = value;
        }
    }

    private User user;
    private ArrayList<CardItem> cardItems;

    public CreateCardItem(User user, ArrayList<CardItem> items) {
        this.user = user;
        this.cardItems = items;
    }


    @Override
    public Call<BaseResponse<CreateCardItemResponseData>> getCall() {
        // The JSON text is wrapped as a raw text/plain body, so the call carries exactly the
        // string getJSON produces.
        RequestBody body = RequestBody.create(MediaType.parse("text/plain"), getJSON().toString());
        return ApiCall
                .getInstance()
                .getApi()
                .createCardItem(user.getSessionToken(), body);
    }

    @Override
    public void eventBusResponsePost(Call<BaseResponse<CreateCardItemResponseData>> call, Response<BaseResponse<CreateCardItemResponseData>> response) {
        // assign the server ids to the items in request order
        List<Long> cardData = response.body().getData().getCardDataIdArray();
        for (int i = 0; i < cardItems.size(); i++) {
            // Ids are matched by position; extra ids are ignored and items past the end of the id
            // list keep their old id. Three items with two ids: items 0 and 1 get ids, item 2 is
            // unchanged.
            if (cardData.size() - 1 >= i)
                cardItems.get(i).setCardDataId(cardData.get(i));
        }
        // Posted after the ids are set, so subscribers already see them on the items.
        EventBus.getDefault().post(new CreateCardItem.ResponseEvent(call, response));
    }

    @Override
    public void eventBusFailurePost(Call<BaseResponse<CreateCardItemResponseData>> call, Throwable t) {
        EventBus.getDefault().post(new CreateCardItem.FailedEvent(call, t));
    }

    /**
     * Builds {"newData":[...]} with one object per item, holding dataType, the A, B and C
     * membership flags, parameter from getFieldName and value, in list order; an empty list gives
     * an empty array.
     */
    public JSONObject getJSON() {
        JSONObject result = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            for (CardItem cardItem : cardItems) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("dataType", cardItem.getDataType());
                jsonObject.put("A", cardItem.existInCardA());
                jsonObject.put("B", cardItem.existInCardB());
                jsonObject.put("C", cardItem.existInCardC());
                jsonObject.put("parameter", cardItem.getFieldName());
                jsonObject.put("value", cardItem.getValue());
                jsonArray.put(jsonObject);
            }

            result.put("newData", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Event types specific to this request, matched by subscribers through their class.
     */
    public class FailedEvent extends EventBusFailure<BaseResponse<CreateCardItemResponseData>> {
        public FailedEvent(Call<BaseResponse<CreateCardItemResponseData>> call, Throwable t) {
            super(call, t);
        }
    }

    public class ResponseEvent extends EventBusResponse<BaseResponse<CreateCardItemResponseData>> {
        public ResponseEvent(Call<BaseResponse<CreateCardItemResponseData>> call, Response<BaseResponse<CreateCardItemResponseData>> response) {
            super(call, response);
        }
    }

}
