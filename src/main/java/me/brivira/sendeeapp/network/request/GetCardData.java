/*
 * Fetches the user's card data using only the session token. Each outcome becomes an event on the
 * default EventBus: a ResponseEvent carrying the call and response on success, or a FailedEvent
 * carrying the call and the Throwable on failure. No data is written here, so subscribers do all
 * the handling.
 */
package me.brivira.sendeeapp.network.request;

import me.brivira.sendeeapp.model.User;
import me.brivira.sendeeapp.network.ApiCall;
import me.brivira.sendeeapp.network.response.BaseResponse;
import me.brivira.sendeeapp.network.response.GetCardDataData;
import me.brivira.sendeeapp.network.response.eventbus.EventBusFailure;
import me.brivira.sendeeapp.network.response.eventbus.EventBusResponse;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;

public class GetCardData extends BaseRequest<GetCardDataData> {

    private User user;

    public GetCardData(User user) {
        this.user = user;
    }

    @Override
    public Call<BaseResponse<GetCardDataData>> getCall() {
        // user must be non-null, because its session token is read when the call is built.
        return ApiCall.getInstance().getApi().getCardData(user.getSessionToken());
    }

    @Override
    public void eventBusResponsePost(Call<BaseResponse<GetCardDataData>> call, Response<BaseResponse<GetCardDataData>> response) {

        EventBus.getDefault().post(new GetCardData.ResponseEvent(call, response));

    }

    @Override
    public void eventBusFailurePost(Call<BaseResponse<GetCardDataData>> call, Throwable t) {
        EventBus.getDefault().post(new GetCardData.FailedEvent(call, t));
    }

    /**
     * This is an inner rather than a static class, so each event also holds a reference to the
     * GetCardData that posted it.
     */
    public class ResponseEvent extends EventBusResponse<BaseResponse<GetCardDataData>> {
        public ResponseEvent(Call<BaseResponse<GetCardDataData>> call, Response<BaseResponse<GetCardDataData>> response) {
            super(call, response);
        }

    }

    public class FailedEvent extends EventBusFailure<BaseResponse<GetCardDataData>> {
        public FailedEvent(Call<BaseResponse<GetCardDataData>> call, Throwable t) {
            super(call, t);
        }

    }



}
