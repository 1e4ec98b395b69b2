/*
 * Requests a new secret number and, on a reply without error, writes that number together with the
 * current time into the app's current user inside a Realm transaction. A ResponseEvent is posted
 * for every reply after any write, and a FailedEvent for transport failures.
 */
package me.brivira.sendeeapp.network.request;

import io.realm.Realm;

import me.brivira.sendeeapp.QPApp;
import me.brivira.sendeeapp.model.User;
import me.brivira.sendeeapp.network.ApiCall;
import me.brivira.sendeeapp.network.response.BaseResponse;
import me.brivira.sendeeapp.network.response.RegenerateQRResponseData;
import me.brivira.sendeeapp.network.response.eventbus.EventBusFailure;
import me.brivira.sendeeapp.network.response.eventbus.EventBusResponse;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;

public class RegenerateQR extends BaseRequest<RegenerateQRResponseData>{

    private User user;
    public RegenerateQR(User user) {
        this.user = user;
    }

    @Override
    public Call<BaseResponse<RegenerateQRResponseData>> getCall() {
        // The user field only supplies the session token. The result is written to
        // QPApp.getApp().getCurrentUser(), not to this field.
        return ApiCall.getInstance().getApi().regenerateQR(user.getSessionToken());
    }

    @Override
    public void eventBusResponsePost(final Call<BaseResponse<RegenerateQRResponseData>> call, final Response<BaseResponse<RegenerateQRResponseData>> response) {
        // Error replies skip the write, leaving the old secret number and generation time in
        // place, but still reach subscribers.
        if (!response.body().hasError()) {
            Realm realm = Realm.getDefaultInstance();
            // Realm allows changes to a managed object only inside a write transaction;
            // executeTransaction commits the block, or cancels it if the block throws.
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    QPApp.getApp().getCurrentUser().setSecretNumber(response.body().getData().getSecretNumber());
                    // Stored as milliseconds since the epoch from the device clock, so any later
                    // comparison against it must use the same unit.
                    QPApp.getApp().getCurrentUser().setLastQRGeneration(System.currentTimeMillis());
                }
            });
        }
        EventBus.getDefault().post(new ResponseEvent(call, response));
    }

    @Override
    public void eventBusFailurePost(Call<BaseResponse<RegenerateQRResponseData>> call, Throwable t) {
        EventBus.getDefault().post(new FailedEvent(call, t));
    }

    public class ResponseEvent extends EventBusResponse<BaseResponse<RegenerateQRResponseData>> {

        public ResponseEvent(Call<BaseResponse<RegenerateQRResponseData>> call, Response<BaseResponse<RegenerateQRResponseData>> response) {
            super(call, response);
        }
    }

    public class FailedEvent extends EventBusFailure<BaseResponse<RegenerateQRResponseData>> {

        public FailedEvent(Call<BaseResponse<RegenerateQRResponseData>> call, Throwable t) {
            super(call, t);
        }
    }
}
