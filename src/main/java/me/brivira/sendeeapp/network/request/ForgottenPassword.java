/*
 * Asks the server to handle a forgotten password for an email address and posts the outcome on the
 * default EventBus as a ResponseEvent or FailedEvent.
 */
package me.brivira.sendeeapp.network.request;

import com.google.gson.annotations.SerializedName;

import me.brivira.sendeeapp.network.ApiCall;
import me.brivira.sendeeapp.network.response.BaseResponse;
import me.brivira.sendeeapp.network.response.ForgottenPasswordData;
import me.brivira.sendeeapp.network.response.eventbus.EventBusFailure;
import me.brivira.sendeeapp.network.response.eventbus.EventBusResponse;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;

public class ForgottenPassword extends BaseRequest<ForgottenPasswordData> {

    /**
     * Gson body of the form {"email": value}.
     */
    public static class ForgottenPasswordRequestBody {

        @SerializedName("email")
        final String email;

        public ForgottenPasswordRequestBody(String email) {
            this.email = email;
        }


    }

    private String email;

    public ForgottenPassword(String email) {
        this.email = email;
    }

    @Override
    public Call<BaseResponse<ForgottenPasswordData>> getCall() {

        // Only the email goes into the call; no session token or user is needed to build it.
        return ApiCall
                .getInstance()
                .getApi()
                .forgottenPassword(new ForgottenPasswordRequestBody(email));
    }

    @Override
    public void eventBusResponsePost(Call<BaseResponse<ForgottenPasswordData>> call, Response<BaseResponse<ForgottenPasswordData>> response) {
        // Runs only for responses with a body; other responses arrive as FailedEvent through
        // BaseRequest.
        EventBus.getDefault().post(new ForgottenPassword.ResponseEvent(call, response));
    }

    @Override
    public void eventBusFailurePost(Call<BaseResponse<ForgottenPasswordData>> call, Throwable t) {
        // Failures, bodiless responses included, are posted here; JSON parse errors are not, since
        // BaseRequest reports them to the activity instead.
        EventBus.getDefault().post(new ForgottenPassword.FailedEvent(call, t));
    }

    /**
     * Event types specific to this request.
     */
    public class FailedEvent extends EventBusFailure<BaseResponse<ForgottenPasswordData>> {
        public FailedEvent(Call<BaseResponse<ForgottenPasswordData>> call, Throwable t) {
            super(call, t);
        }
    }

    public class ResponseEvent extends EventBusResponse<BaseResponse<ForgottenPasswordData>> {
        public ResponseEvent(Call<BaseResponse<ForgottenPasswordData>> call, Response<BaseResponse<ForgottenPasswordData>> response) {
            super(call, response);
        }
    }

}
