/*
 * Fetches the cards the user has sent, by session token, and posts the result to the default
 * EventBus as this class's ResponseEvent or FailedEvent. The response is typed as
 * List<ReceivedCards>, just like the received-card requests. So the isReceived flag at the end is
 * what tells the two apart.
 */
package me.brivira.sendeeapp.network.request;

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

public class GetSentCards extends AbsGetMyCards{

    public GetSentCards(User user) {
        super(user);
    }

    @Override
    public Call<BaseResponse<List<ReceivedCards>>> getCall() {
        return ApiCall.getInstance().getApi().getSentCards(user.getSessionToken());
    }

    @Override
    public void postResponse(Call<BaseResponse<List<ReceivedCards>>> call, Response<BaseResponse<List<ReceivedCards>>> response) {
        EventBus.getDefault().post(new GetSentCards.ResponseEvent(call, response));
    }

    @Override
    public void postFailed(Call<BaseResponse<List<ReceivedCards>>> call, Throwable t) {
        EventBus.getDefault().post(new GetSentCards.FailedEvent(call, t));
    }

    /**
     * Subscribers must register for GetSentCards.ResponseEvent specifically, because the
     * same-named events of the received-card requests are distinct types.
     */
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
     * Returns false where GetReceivedCards returns true.
     */
    @Override
    public boolean isReceived() {
        return false;
    }
}
