/*
 * Fetches the full list of cards the user has received, using only the session token, and posts a
 * ResponseEvent or FailedEvent to the default EventBus. Like the other AbsGetMyCards subclasses,
 * it relies on the inherited user field. It only chooses the endpoint, the events and the
 * isReceived flag.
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

public class GetReceivedCards extends AbsGetMyCards {

    public GetReceivedCards(User user) {
        super(user);
    }

    @Override
    public Call<BaseResponse<List<ReceivedCards>>> getCall() {
        return ApiCall.getInstance().getApi().getReceivedCards(user.getSessionToken());
    }

    @Override
    public void postResponse(Call<BaseResponse<List<ReceivedCards>>> call, Response<BaseResponse<List<ReceivedCards>>> response) {
        // ResponseEvent resolves to this class's own inner type here. GetSentCards and
        // GetReceivedCard each define a same-named type of their own.
        EventBus.getDefault().post(new ResponseEvent(call, response));
    }

    @Override
    public void postFailed(Call<BaseResponse<List<ReceivedCards>>> call, Throwable t) {
        EventBus.getDefault().post(new FailedEvent(call, t));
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
     * true marks these as received cards, whereas GetSentCards returns false for the same list
     * type.
     */
    @Override
    public boolean isReceived() {
        return true;
    }
}
