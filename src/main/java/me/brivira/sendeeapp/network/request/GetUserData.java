/*
 * Asks the server for another user's data, identified by a user id and secretNumber, and posts the
 * response or failure to the default EventBus. It authenticates with the current user's session
 * token. The User passed in supplies only that token; the separate userId argument is what goes in
 * the body.
 */
package me.brivira.sendeeapp.network.request;

import com.google.gson.annotations.SerializedName;

import me.brivira.sendeeapp.model.User;
import me.brivira.sendeeapp.network.ApiCall;
import me.brivira.sendeeapp.network.response.BaseResponse;
import me.brivira.sendeeapp.network.response.GetUserDataResponseData;
import me.brivira.sendeeapp.network.response.eventbus.EventBusFailure;
import me.brivira.sendeeapp.network.response.eventbus.EventBusResponse;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;

public class GetUserData extends BaseRequest<GetUserDataResponseData> {

    /**
     * Used only as the source of the session token; this user's own id is not sent.
     */
    private User user;
    /**
     * Id of the user whose data is requested, copied into the body as userId.
     */
    private long userId;
    private long secretNumber;

    public GetUserData(User user, long userId, long secretNumber) {
        this.user = user;
        this.userId = userId;
        this.secretNumber = secretNumber;
    }

    @Override
    public Call<BaseResponse<GetUserDataResponseData>> getCall() {
        return ApiCall.getInstance().getApi().getUserData(user.getSessionToken(), new GetUserDataRequestBody(userId, secretNumber));
    }

    @Override
    public void eventBusResponsePost(Call<BaseResponse<GetUserDataResponseData>> call, Response<BaseResponse<GetUserDataResponseData>> response) {
        EventBus.getDefault().post(new ResponseEvent(call, response));
    }

    @Override
    public void eventBusFailurePost(Call<BaseResponse<GetUserDataResponseData>> call, Throwable t) {
        EventBus.getDefault().post(new FailedEvent(call, t));
    }

    public class ResponseEvent extends EventBusResponse<BaseResponse<GetUserDataResponseData>> {
        public ResponseEvent(Call<BaseResponse<GetUserDataResponseData>> call, Response<BaseResponse<GetUserDataResponseData>> response) {
            super(call, response);
        }

    }

    public class FailedEvent extends EventBusFailure<BaseResponse<GetUserDataResponseData>> {
        public FailedEvent(Call<BaseResponse<GetUserDataResponseData>> call, Throwable t) {
            super(call, t);
        }

    }

    /**
     * Gson writes the two longs under the names userId and secretNumber, exactly as the
     * constructor received them, with no checks.
     */
    public static class GetUserDataRequestBody {

        @SerializedName("userId")
        final long userId;
        @SerializedName("secretNumber")
        final long secretNumber;


        public GetUserDataRequestBody(long userId, long secretNumber) {
            this.userId = userId;
            this.secretNumber = secretNumber;
        }
    }
}
