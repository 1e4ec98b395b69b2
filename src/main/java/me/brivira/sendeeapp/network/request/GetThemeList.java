/*
 * Fetches the list of themes available to the user and posts the result to the default EventBus as
 * a ResponseEvent or FailedEvent. The request sends the session token and a body naming the device
 * platform. The themes reach subscribers inside the response and are not stored here.
 */
package me.brivira.sendeeapp.network.request;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import me.brivira.sendeeapp.model.Theme;
import me.brivira.sendeeapp.model.User;
import me.brivira.sendeeapp.network.ApiCall;
import me.brivira.sendeeapp.network.response.BaseResponse;
import me.brivira.sendeeapp.network.response.eventbus.EventBusFailure;
import me.brivira.sendeeapp.network.response.eventbus.EventBusResponse;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;

public class GetThemeList extends BaseRequest<List<Theme>> {

    /**
     * Only the session token is read from this, when getCall builds the request.
     */
    private User user;

    public GetThemeList(User user) {
        this.user = user;
    }

    @Override
    public Call<BaseResponse<List<Theme>>> getCall() {
        return ApiCall.getInstance().getApi().getThemeList(user.getSessionToken(), new GetThemeListRequestBody());
    }

    @Override
    public void eventBusResponsePost(Call<BaseResponse<List<Theme>>> call, Response<BaseResponse<List<Theme>>> response) {
        EventBus.getDefault().post(new GetThemeList.ResponseEvent(call, response));
    }

    @Override
    public void eventBusFailurePost(Call<BaseResponse<List<Theme>>> call, Throwable t) {
        EventBus.getDefault().post(new GetThemeList.FailedEvent(call, t));
    }

    public class ResponseEvent extends EventBusResponse<BaseResponse<List<Theme>>> {
        public ResponseEvent(Call<BaseResponse<List<Theme>>> call, Response<BaseResponse<List<Theme>>> response) {
            super(call, response);
        }

    }

    public class FailedEvent extends EventBusFailure<BaseResponse<List<Theme>>> {
        public FailedEvent(Call<BaseResponse<List<Theme>>> call, Throwable t) {
            super(call, t);
        }

    }

    /**
     * Gson serializes this as an object with one devicePlatform field.
     */
    public static class GetThemeListRequestBody {

        @SerializedName("devicePlatform")
        final String devicePlatform;

        public GetThemeListRequestBody() {
            // The value is fixed for every instance, so every theme request from this class names
            // the same platform.
            this.devicePlatform = "Android";
        }
    }
}
