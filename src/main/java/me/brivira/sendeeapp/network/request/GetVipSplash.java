/*
 * Fetches the VIP splash image URL by session token. When the response reports no error, it stores
 * the URL on the user in a Realm transaction, then posts the response to the default EventBus. The
 * event is posted whether or not the response has an error, so subscribers must check for errors
 * themselves. A failed call only posts a FailedEvent and changes nothing.
 */
package me.brivira.sendeeapp.network.request;

import io.realm.Realm;

import me.brivira.sendeeapp.model.User;
import me.brivira.sendeeapp.network.ApiCall;
import me.brivira.sendeeapp.network.response.BaseResponse;
import me.brivira.sendeeapp.network.response.GetVipSplashResponseData;
import me.brivira.sendeeapp.network.response.eventbus.EventBusFailure;
import me.brivira.sendeeapp.network.response.eventbus.EventBusResponse;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;

public class GetVipSplash extends BaseRequest<GetVipSplashResponseData> {

    private User user;

    public GetVipSplash(User user) {
        this.user = user;
    }

    @Override
    public Call<BaseResponse<GetVipSplashResponseData>> getCall() {
        return ApiCall.getInstance().getApi().getVipSplash(user.getSessionToken());
    }

    @Override
    public void eventBusResponsePost(Call<BaseResponse<GetVipSplashResponseData>> call, final Response<BaseResponse<GetVipSplashResponseData>> response) {

        // The write runs synchronously before the post below, so subscribers already see the new
        // URL on the user. An error response leaves the stored URL as it was.
        if (!response.body().hasError()){
            Realm.getDefaultInstance().executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    user.setVipSplashImageUrl(response.body().getData().getVipSplashImageUrl());
                }
            });
        }

        EventBus.getDefault().post(new ResponseEvent(call, response));
    }

    @Override
    public void eventBusFailurePost(Call<BaseResponse<GetVipSplashResponseData>> call, Throwable t) {
        EventBus.getDefault().post(new FailedEvent(call, t));
    }

    public class ResponseEvent extends EventBusResponse<BaseResponse<GetVipSplashResponseData>> {
        public ResponseEvent(Call<BaseResponse<GetVipSplashResponseData>> call, Response<BaseResponse<GetVipSplashResponseData>> response) {
            super(call, response);
        }

    }

    public class FailedEvent extends EventBusFailure<BaseResponse<GetVipSplashResponseData>> {
        public FailedEvent(Call<BaseResponse<GetVipSplashResponseData>> call, Throwable t) {
            super(call, t);
        }

    }
}
