/*
 * Turns an email, password and push id into a login call and, once a reply without error arrives,
 * makes the returned user the app's current one. The user is built from the reply data and saved
 * into the default Realm with copyToRealmOrUpdate. Its managed copy is handed to QPApp and its id
 * is written to preferences under CURRENT_USER_ID. Only then is ResponseEvent posted, so
 * subscribers can read the stored user; transport failures post FailedEvent.
 */
package me.brivira.sendeeapp.network.request;

import com.google.gson.annotations.SerializedName;

import io.realm.Realm;

import me.brivira.sendeeapp.PreferencesManager;
import me.brivira.sendeeapp.QPApp;
import me.brivira.sendeeapp.model.User;
import me.brivira.sendeeapp.network.ApiCall;
import me.brivira.sendeeapp.network.response.BaseResponse;
import me.brivira.sendeeapp.network.response.LoginResponseData;
import me.brivira.sendeeapp.network.response.eventbus.EventBusFailure;
import me.brivira.sendeeapp.network.response.eventbus.EventBusResponse;
import me.brivira.sendeeapp.util.ShaUtil;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;

public class Login extends BaseRequest<LoginResponseData>{

    private String email,
            password,
            pushId;

    public Login(String email, String password, String pushId) {
        this.email = email;
        this.password = password;
        this.pushId = pushId;
    }

    @Override
    public Call<BaseResponse<LoginResponseData>> getCall() {
        // The body carries the result of ShaUtil.to256(password), not the password field itself,
        // so the server receives only that value.
        return ApiCall.getInstance().getApi().login(new LoginRequestBody(email, ShaUtil.to256(password), pushId));
    }

    @Override
    public void eventBusResponsePost(Call<BaseResponse<LoginResponseData>> call, Response<BaseResponse<LoginResponseData>> response) {
        // Precondition: response.body() is non-null. A failure reply carries no user, so only its
        // event is posted; the data is read once the reply has no error.
        if (response.body().hasError()) {
            EventBus.getDefault().post(new ResponseEvent(call, response));
            return;
        }
        LoginResponseData loginResponseData = response.body().getData();
        final User user = new User(loginResponseData.getUserId(),
                loginResponseData.getFirstName(),
                loginResponseData.getLastName(),
                loginResponseData.getSessionToken(),
                loginResponseData.hasVipSplash(),
                loginResponseData.getVipSplashImageUrl(),
                loginResponseData.getSecretNumber(),
                loginResponseData.getThemeId(),
                loginResponseData.getThemeVariation(),
                true);
        // Images are optional in the reply: when absent, the three image URLs stay at whatever the
        // User constructor leaves them.
        if (response.body().getData().getImages() != null) {
            user.setImage200Url(response.body().getData().getImages().getX200());
            user.setImage500Url(response.body().getData().getImages().getX500());
            user.setImageOriginalUrl(response.body().getData().getImages().getOriginal());
        }
            // The two show-name flags are copied whether or not images were present.
            user.setShowFirstNameOnMainPage(loginResponseData.isShowFirstNameOnMainPage());
            user.setShowLastNameOnMainPage(loginResponseData.isShowLastNameOnMainPage());
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // copyToRealmOrUpdate returns the managed copy and updates any stored user with the same
        // primary key; QPApp and the preference key get this managed object, not the unmanaged
        // user built above.
        User managedUser = realm.copyToRealmOrUpdate(user);
        realm.commitTransaction();
        QPApp.getApp().setUser(managedUser);
        // commit() writes the preference synchronously, so the id is on disk before the event
        // below is posted.
        PreferencesManager.getEditor(getActivity()).putLong(PreferencesManager.PreferenceKey.CURRENT_USER_ID.toString(), managedUser.getUserId()).commit();
        EventBus.getDefault().post(new ResponseEvent(call, response));
    }

    @Override
    public void eventBusFailurePost(Call<BaseResponse<LoginResponseData>> call, Throwable t) {
        EventBus.getDefault().post(new FailedEvent(call, t));
    }

    /**
     * Gson request body: each field is sent under the name in its SerializedName, and
     * devicePlatform is always "Android".
     */
    public static class LoginRequestBody {
        @SerializedName("email") final String email;
        @SerializedName("password") final String password;
        @SerializedName("pushId") final String pushId;
        @SerializedName("devicePlatform") final String devicePlatform;

        public LoginRequestBody(String email, String password, String pushId) {
            devicePlatform = "Android";
            this.email = email;
            this.password = password;
            this.pushId = pushId;
        }
    }

    /**
     * Subscribers tell a login reply from other requests' replies by this nested type; because it
     * is non-static, each instance keeps a reference to the Login that posted it.
     */
    public class ResponseEvent extends EventBusResponse<BaseResponse<LoginResponseData>> {

        public ResponseEvent(Call<BaseResponse<LoginResponseData>> call, Response<BaseResponse<LoginResponseData>> response) {
            super(call, response);
        }
    }

    public class FailedEvent extends EventBusFailure<BaseResponse<LoginResponseData>> {

        public FailedEvent(Call<BaseResponse<LoginResponseData>> call, Throwable t) {
            super(call, t);
        }
    }
}
