/*
 * Deletes one card through the API's deleteSentCard endpoint with the user's session token, then
 * announces success or failure on the default EventBus through this class's own event types.
 */
package me.brivira.sendeeapp.network.request;

import com.google.gson.annotations.SerializedName;

import me.brivira.sendeeapp.model.Card;
import me.brivira.sendeeapp.model.User;
import me.brivira.sendeeapp.network.ApiCall;
import me.brivira.sendeeapp.network.response.BaseResponse;
import me.brivira.sendeeapp.network.response.DeleteSentCardResponseData;
import me.brivira.sendeeapp.network.response.eventbus.EventBusFailure;
import me.brivira.sendeeapp.network.response.eventbus.EventBusResponse;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;

public class DeleteSentCard extends BaseRequest<DeleteSentCardResponseData> {

    /**
     * Sent as {"cardId": id}. The value passed in is the card id.
     */
    public static class DeleteSentCardRequestBody {

        @SerializedName("cardId")
        final long cardId;

        public DeleteSentCardRequestBody(long cardId) {
            this.cardId = cardId;
        }

    }

    private User user;
    /**
     * Only the card's id is used, read at the moment getCall builds the call.
     */
    private Card card;

    public DeleteSentCard(User user, Card card) {
        this.user = user;
        this.card = card;
    }

    @Override
    public Call<BaseResponse<DeleteSentCardResponseData>> getCall() {
        // BaseRequest compares url and body, so repeating this for the same card while it is in
        // flight returns the running call and posts no second event.
        return ApiCall
                .getInstance()
                .getApi()
                .deleteSentCard(user.getSessionToken(), new DeleteSentCardRequestBody(card.getId()));
    }

    @Override
    public void eventBusResponsePost(Call<BaseResponse<DeleteSentCardResponseData>> call, Response<BaseResponse<DeleteSentCardResponseData>> response) {
        // Runs only for responses with a body; a missing body is turned into a FailedEvent
        // carrying the status code.
        EventBus.getDefault().post(new DeleteSentCard.ResponseEvent(call, response));
    }

    @Override
    public void eventBusFailurePost(Call<BaseResponse<DeleteSentCardResponseData>> call, Throwable t) {
        EventBus.getDefault().post(new DeleteSentCard.FailedEvent(call, t));
    }

    /**
     * Kept separate from DeleteGotCard's events, so a subscriber to one kind never receives the
     * other.
     */
    public class FailedEvent extends EventBusFailure<BaseResponse<DeleteSentCardResponseData>> {
        public FailedEvent(Call<BaseResponse<DeleteSentCardResponseData>> call, Throwable t) {
            super(call, t);
        }
    }

    public class ResponseEvent extends EventBusResponse<BaseResponse<DeleteSentCardResponseData>> {
        public ResponseEvent(Call<BaseResponse<DeleteSentCardResponseData>> call, Response<BaseResponse<DeleteSentCardResponseData>> response) {
            super(call, response);
        }
    }

}
