/*
 * Registers an account from an email, password and push id and, on a reply without error, makes
 * the returned user the app's current one. It follows the same path as login: build a User from
 * the reply, save it with copyToRealmOrUpdate, hand the managed copy to QPApp, write its id to
 * preferences under CURRENT_USER_ID, then post ResponseEvent. Unlike login, no image URLs or
 * show-name flags are read from the reply. A transport failure posts FailedEvent.
 */
package me.brivira.sendeeapp.network.request;

import com.google.gson.annotations.SerializedName;

import io.realm.Realm;

import me.brivira.sendeeapp.PreferencesManager;
import me.brivira.sendeeapp.QPApp;
import me.brivira.sendeeapp.model.User;
import me.brivira.sendeeapp.network.ApiCall;
import me.brivira.sendeeapp.network.response.BaseResponse;
import me.brivira.sendeeapp.network.response.RegistrationResponseData;
import me.brivira.sendeeapp.network.response.eventbus.EventBusFailure;
import me.brivira.sendeeapp.network.response.eventbus.EventBusResponse;
import me.brivira.sendeeapp.util.ShaUtil;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;

public class Registration extends BaseRequest<RegistrationResponseData>{
    private String email,
            password,
            pushId;

    public Registration(String email, String password, String pushId) {
        this.email = email;
        this.password = password;
        this.pushId = pushId;
    }

    @Override
    public Call<BaseResponse<RegistrationResponseData>> getCall() {
        // As in login, the body carries ShaUtil.to256(password) rather than the password field.
        return ApiCall.getInstance().getApi().registration(
                new RegistrationRequestBody(email, ShaUtil.to256(password), pushId));
    }

    @Override
    public void eventBusResponsePost(Call<BaseResponse<RegistrationResponseData>> call, Response<BaseResponse<RegistrationResponseData>> response) {
        // Precondition: response.body() is non-null. A failure reply carries no user, so only its
        // event is posted; the data is read once the reply has no error.
        if (response.body().hasError()) {
            EventBus.getDefault().post(new ResponseEvent(call, response));
            return;
        }
        RegistrationResponseData responseData = response.body().getData();
        // Only the constructor fields are set; image URLs and show-name flags keep whatever
        // defaults User gives them.
        final User user = new User(responseData.getUserId(),
                responseData.getFirstName(),
                responseData.getLastName(),
                responseData.getSessionToken(),
                responseData.hasVipSplash(),
                responseData.getVipSplashImageUrl(),
                responseData.getSecretNumber(),
                responseData.getThemeId(),
                responseData.getThemeVariation(),
                true);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // The managed copy returned here, not the unmanaged user, is what QPApp and the
        // preferences receive.
        User managedUser = realm.copyToRealmOrUpdate(user);
        realm.commitTransaction();
        QPApp.getApp().setUser(managedUser);
        // commit() writes synchronously, so the stored id is in place before subscribers are told.
        PreferencesManager.getEditor(getActivity()).putLong(PreferencesManager.PreferenceKey.CURRENT_USER_ID.toString(), managedUser.getUserId()).commit();
        EventBus.getDefault().post(new ResponseEvent(call, response));
    }

    @Override
    public void eventBusFailurePost(Call<BaseResponse<RegistrationResponseData>> call, Throwable t) {
        EventBus.getDefault().post(new FailedEvent(call, t));
    }

    /**
     * Same JSON shape as the login body: email, the transformed password, pushId and a
     * devicePlatform that is always "Android".
     */
    public static class RegistrationRequestBody {
        @SerializedName("email") final String email;
        @SerializedName("password") final String password;
        @SerializedName("pushId") final String pushId;
        @SerializedName("devicePlatform") final String devicePlatform;

        public RegistrationRequestBody(String email, String password, String pushId) {
            devicePlatform = "Android";
            this.email = email;
            this.password = password;
            this.pushId = pushId;
        }
    }

    /**
     * Posted for error and non-error replies; only non-error ones have changed local state before
     * it arrives.
     */
    public class ResponseEvent extends EventBusResponse<BaseResponse<RegistrationResponseData>> {

        public ResponseEvent(Call<BaseResponse<RegistrationResponseData>> call, Response<BaseResponse<RegistrationResponseData>> response) {
            super(call, response);
        }
    }

    public class FailedEvent extends EventBusFailure<BaseResponse<RegistrationResponseData>> {

        public FailedEvent(Call<BaseResponse<RegistrationResponseData>> call, Throwable t) {
            super(call, t);
        }
    }
}
