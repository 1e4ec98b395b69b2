/*
 * Sends an authenticated password change with both passwords hashed through ShaUtil.to256, and
 * posts the outcome on the default EventBus as a ResponseEvent or FailedEvent for subscribers.
 */
package me.brivira.sendeeapp.network.request;

import com.google.gson.annotations.SerializedName;

import me.brivira.sendeeapp.model.User;
import me.brivira.sendeeapp.network.ApiCall;
import me.brivira.sendeeapp.network.response.BaseResponse;
import me.brivira.sendeeapp.network.response.ChangePasswordData;
import me.brivira.sendeeapp.network.response.eventbus.EventBusFailure;
import me.brivira.sendeeapp.network.response.eventbus.EventBusResponse;
import me.brivira.sendeeapp.util.ShaUtil;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;

public class ChangePassword extends BaseRequest<ChangePasswordData> {

    /**
     * Gson body with keys oldPassword and newPassword; the values passed in are already hashed.
     */
    public static class ChangePasswordRequestBody {

        @SerializedName("oldPassword")
        final String oldPassword;

        @SerializedName("newPassword")
        final String newPassword;

        public ChangePasswordRequestBody(String oldPassword, String newPassword) {
            this.oldPassword = oldPassword;
            this.newPassword = newPassword;
        }

    }

    /**
     * The plain passwords are kept here and hashed only when getCall builds the call.
     */
    private User user;
    private String oldPassword;
    private String newPassword;

    public ChangePassword(User user, String oldPassword, String newPassword) {
        this.user = user;
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
    }

    @Override
    public Call<BaseResponse<ChangePasswordData>> getCall() {
        // The given user's session token authenticates the call; hashes are computed on each
        // getCall, so every makeRequest hashes again.
        return ApiCall
                .getInstance()
                .getApi()
                .changePassword(user.getSessionToken(), new ChangePasswordRequestBody(ShaUtil.to256(oldPassword), ShaUtil.to256(newPassword)));
    }


    @Override
    public void eventBusResponsePost(Call<BaseResponse<ChangePasswordData>> call, Response<BaseResponse<ChangePasswordData>> response) {
        // Reached only for responses with a body; the event carries the call and the raw response
        // for subscribers to read.
        EventBus.getDefault().post(new ChangePassword.ResponseEvent(call, response));
    }


    @Override
    public void eventBusFailurePost(Call<BaseResponse<ChangePasswordData>> call, Throwable t) {
        // Network errors and bodiless responses arrive here; JSON parse errors do not, since
        // BaseRequest reports them to the activity instead.
        EventBus.getDefault().post(new ChangePassword.FailedEvent(call, t));
    }

    /**
     * Event types of their own, so a subscriber picks out this request's outcome by parameter
     * type.
     */
    public class FailedEvent extends EventBusFailure<BaseResponse<ChangePasswordData>> {
        public FailedEvent(Call<BaseResponse<ChangePasswordData>> call, Throwable t) {
            super(call, t);
        }
    }

    public class ResponseEvent extends EventBusResponse<BaseResponse<ChangePasswordData>> {
        public ResponseEvent(Call<BaseResponse<ChangePasswordData>> call, Response<BaseResponse<ChangePasswordData>> response) {
            super(call, response);
        }
    }

}
