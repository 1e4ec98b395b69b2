/*
 * Saves two per-user preferences, push notifications and splash display, on the server, then
 * applies them to the user object once the server reports no error. getCall sends a
 * SetSettingsRequestBody with the session token. The response callback writes both flags to user
 * in a Realm transaction before posting ResponseEvent. A failure posts FailedEvent without
 * changing anything.
 */
package me.brivira.sendeeapp.network.request;

import com.google.gson.annotations.SerializedName;

import io.realm.Realm;

import me.brivira.sendeeapp.model.User;
import me.brivira.sendeeapp.network.ApiCall;
import me.brivira.sendeeapp.network.response.BaseResponse;
import me.brivira.sendeeapp.network.response.SetSettingsResponseData;
import me.brivira.sendeeapp.network.response.eventbus.EventBusFailure;
import me.brivira.sendeeapp.network.response.eventbus.EventBusResponse;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Save settings request
 */

public class SetSettings extends BaseRequest<SetSettingsResponseData> {

  private User user;

  private boolean isPushActive;
  private boolean isSplashEnabled;

  /**
   * The argument order is splash then push, which matches SetSettingsRequestBody but not the field
   * declaration order. Two booleans swapped by a caller would save the wrong flags with no compile
   * error.
   */
  public SetSettings(User user, boolean isSplashEnabled, boolean isPushActive) {
    this.user = user;
    this.isSplashEnabled = isSplashEnabled;
    this.isPushActive = isPushActive;
  }

  @Override
  public Call<BaseResponse<SetSettingsResponseData>> getCall() {
    return ApiCall.getInstance()
        .getApi()
        .setSettings(user.getSessionToken(), new SetSettingsRequestBody(isSplashEnabled, isPushActive));
  }

  @Override
  public void eventBusResponsePost(Call<BaseResponse<SetSettingsResponseData>> call,
      Response<BaseResponse<SetSettingsResponseData>> response) {
    // The setters run inside a write transaction, which Realm requires when user is a managed
    // object. They run only when the body reports no error.
    if (response.body().hasError()) {
      EventBus.getDefault().post(new ResponseEvent(call, response));
      return;
    }
    // The transaction's own realm parameter goes unused; the captured user is written directly,
    // and the flags change only after the server accepted them.
    Realm.getDefaultInstance().executeTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        user.setPushActive(isPushActive);
        user.setSplashEnabled(isSplashEnabled);
      }
    });

    EventBus.getDefault().post(new ResponseEvent(call, response));
  }

  @Override
  public void eventBusFailurePost(Call<BaseResponse<SetSettingsResponseData>> call, Throwable e) {
    EventBus.getDefault().post(new FailedEvent(call, e));
  }

  public static class SetSettingsRequestBody {
    /**
     * The splash flag travels under the key vipSplash, not its field name. For example, (true,
     * false) serializes as {"vipSplash":true,"pushActive":false}.
     */
    @SerializedName("vipSplash") final boolean isSplashEnabled;
    @SerializedName("pushActive") final boolean isPushActive;

    public SetSettingsRequestBody(boolean isSplashEnabled, boolean isPushActive) {
      this.isSplashEnabled = isSplashEnabled;
      this.isPushActive = isPushActive;
    }
  }


  /**
   * Posted after the flags are stored, so subscribers reading user see the new values.
   */
  public class ResponseEvent extends EventBusResponse<BaseResponse<SetSettingsResponseData>> {

    public ResponseEvent(Call<BaseResponse<SetSettingsResponseData>> call,
        Response<BaseResponse<SetSettingsResponseData>> response) {
      super(call, response);
    }
  }

  public class FailedEvent extends EventBusFailure<BaseResponse<SetSettingsResponseData>> {

    public FailedEvent(Call<BaseResponse<SetSettingsResponseData>> call, Throwable e) {
      super(call, e);
    }
  }
}
