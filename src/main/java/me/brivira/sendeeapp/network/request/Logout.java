/*
 * Sends a logout call carrying only the token and reposts the outcome as Logout.ResponseEvent or
 * Logout.FailedEvent; no Realm, QPApp or preference state is changed here.
 */
package me.brivira.sendeeapp.network.request;

import me.brivira.sendeeapp.network.ApiCall;
import me.brivira.sendeeapp.network.response.BaseResponse;
import me.brivira.sendeeapp.network.response.LogoutResponseData;
import me.brivira.sendeeapp.network.response.eventbus.EventBusFailure;
import me.brivira.sendeeapp.network.response.eventbus.EventBusResponse;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;

public class Logout extends BaseRequest<LogoutResponseData>{

    /**
     * Passed straight to the logout API as given; no user object is read.
     */
    private String token;

    public Logout(String token) {
        this.token = token;
    }

    @Override
    public Call<BaseResponse<LogoutResponseData>> getCall() {
        return ApiCall.getInstance().getApi().logout(token);
    }

    @Override
    public void eventBusResponsePost(Call<BaseResponse<LogoutResponseData>> call, Response<BaseResponse<LogoutResponseData>> response) {
        // Posted for error and non-error bodies alike, so subscribers must check hasError on the
        // body themselves.
        EventBus.getDefault().post(new ResponseEvent(call, response));
    }

    @Override
    public void eventBusFailurePost(Call<BaseResponse<LogoutResponseData>> call, Throwable t) {
        EventBus.getDefault().post(new FailedEvent(call, t));
    }

    /**
     * The nested event types let subscribers match logout results without confusing them with
     * other requests' events.
     */
    public class ResponseEvent extends EventBusResponse<BaseResponse<LogoutResponseData>> {

        public ResponseEvent(Call<BaseResponse<LogoutResponseData>> call, Response<BaseResponse<LogoutResponseData>> response) {
            super(call, response);
        }
    }

    public class FailedEvent extends EventBusFailure<BaseResponse<LogoutResponseData>> {

        public FailedEvent(Call<BaseResponse<LogoutResponseData>> call, Throwable t) {
            super(call, t);
        }
    }

}
