/*
 * Deletes one card through the API's deleteGotCard endpoint, sending its id with the user's
 * session token, and reports the result on the default EventBus as a ResponseEvent or FailedEvent.
 */
package me.brivira.sendeeapp.network.request;

import com.google.gson.annotations.SerializedName;

import me.brivira.sendeeapp.model.Card;
import me.brivira.sendeeapp.model.User;
import me.brivira.sendeeapp.network.ApiCall;
import me.brivira.sendeeapp.network.response.BaseResponse;
import me.brivira.sendeeapp.network.response.DeleteGotCardResponseData;
import me.brivira.sendeeapp.network.response.eventbus.EventBusFailure;
import me.brivira.sendeeapp.network.response.eventbus.EventBusResponse;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;

public class DeleteGotCard extends BaseRequest<DeleteGotCardResponseData> {

    /**
     * Serialized as {"cardId": id}. The constructor argument is the card's id from getId.
     */
    public static class DeleteGotCardRequestBody {

        @SerializedName("cardId")
        final long cardId;

        public DeleteGotCardRequestBody(long cardId) {
            this.cardId = cardId;
        }

    }

    private User user;
    /**
     * The card's id is read when getCall runs, not when the request is constructed.
     */
    private Card card;

    public DeleteGotCard(User user, Card card) {
        this.user = user;
        this.card = card;
    }

    @Override
    public Call<BaseResponse<DeleteGotCardResponseData>> getCall() {
        // A second request for the same card, made while the first is running, shares its call in
        // BaseRequest when url and body match, and only the first one's events are posted.
        return ApiCall
                .getInstance()
                .getApi()
                .deleteGotCard(user.getSessionToken(), new DeleteGotCardRequestBody(card.getId()));
    }

    @Override
    public void eventBusResponsePost(Call<BaseResponse<DeleteGotCardResponseData>> call, Response<BaseResponse<DeleteGotCardResponseData>> response) {
        // Reached only when the response has a body; bodiless responses arrive as FailedEvent with
        // the status code.
        EventBus.getDefault().post(new DeleteGotCard.ResponseEvent(call, response));
    }

    @Override
    public void eventBusFailurePost(Call<BaseResponse<DeleteGotCardResponseData>> call, Throwable t) {
        EventBus.getDefault().post(new DeleteGotCard.FailedEvent(call, t));
    }

    /**
     * Distinct from the other requests' event types, so subscribers can tell this deletion's
     * outcome apart.
     */
    public class FailedEvent extends EventBusFailure<BaseResponse<DeleteGotCardResponseData>> {
        public FailedEvent(Call<BaseResponse<DeleteGotCardResponseData>> call, Throwable t) {
            super(call, t);
        }
    }

    public class ResponseEvent extends EventBusResponse<BaseResponse<DeleteGotCardResponseData>> {
        public ResponseEvent(Call<BaseResponse<DeleteGotCardResponseData>> call, Response<BaseResponse<DeleteGotCardResponseData>> response) {
            super(call, response);
        }
    }

}
