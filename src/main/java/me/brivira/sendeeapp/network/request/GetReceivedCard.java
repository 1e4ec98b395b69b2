/*
 * Requests one received card by id, sending the user id and card id in the body along with the
 * session token. The outcome is reported as a ResponseEvent or FailedEvent on the default
 * EventBus. It shares its response type, List<ReceivedCards>, and the inherited user field with
 * the other AbsGetMyCards subclasses. It differs from them in the endpoint and in the two flags
 * overridden at the end.
 */
package me.brivira.sendeeapp.network.request;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import me.brivira.sendeeapp.model.ReceivedCards;
import me.brivira.sendeeapp.model.User;
import me.brivira.sendeeapp.network.ApiCall;
import me.brivira.sendeeapp.network.response.BaseResponse;
import me.brivira.sendeeapp.network.response.eventbus.EventBusFailure;
import me.brivira.sendeeapp.network.response.eventbus.EventBusResponse;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;

public class GetReceivedCard extends AbsGetMyCards {

    /**
     * Id of the single card being requested; it is sent unchanged as cardId.
     */
    private long cardId;

    public GetReceivedCard(User user, long cardId) {
        super(user);
        this.cardId = cardId;
    }

    @Override
    public Call<BaseResponse<List<ReceivedCards>>> getCall() {
        return ApiCall.getInstance().getApi().getReceivedCard(user.getSessionToken(), new GetReceivedCardRequestBody(user.getUserId(), cardId));
    }

    @Override
    public void postResponse(Call<BaseResponse<List<ReceivedCards>>> call, Response<BaseResponse<List<ReceivedCards>>> response) {
        EventBus.getDefault().post(new GetReceivedCard.ResponseEvent(call, response));
    }

    @Override
    public void postFailed(Call<BaseResponse<List<ReceivedCards>>> call, Throwable t) {
        EventBus.getDefault().post(new GetReceivedCard.FailedEvent(call, t));
    }

    public class ResponseEvent extends EventBusResponse<BaseResponse<List<ReceivedCards>>> {
        public ResponseEvent(Call<BaseResponse<List<ReceivedCards>>> call, Response<BaseResponse<List<ReceivedCards>>> response) {
            super(call, response);
        }

    }

    public class FailedEvent extends EventBusFailure<BaseResponse<List<ReceivedCards>>> {
        public FailedEvent(Call<BaseResponse<List<ReceivedCards>>> call, Throwable t) {
            super(call, t);
        }

    }

    /**
     * Gson writes both ids under the names userId and cardId.
     */
    public static class GetReceivedCardRequestBody {

        @SerializedName("userId")
        final long userId;
        @SerializedName("cardId")
        final long cardId;

        public GetReceivedCardRequestBody(long userId, long cardId) {
            this.userId = userId;
            this.cardId = cardId;
        }
    }

    /**
     * Overridden to false here. GetReceivedCards, which fetches the full list, does not override
     * this method.
     */
    @Override
    protected boolean clearReceivedCards() {
        return false;
    }

    @Override
    public boolean isReceived() {
        return true;
    }
}
