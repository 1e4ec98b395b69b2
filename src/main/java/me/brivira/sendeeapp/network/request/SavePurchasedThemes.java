/*
 * Reports a user's purchased themes to the server and relays the outcome over EventBus. getCall
 * turns the theme list into a JSON body through getJSON and sends it with the user's session
 * token. The two callbacks wrap the call in ResponseEvent or FailedEvent and post it on the
 * default bus, so subscribers tell the outcomes apart by event type. No local data is changed.
 */
package me.brivira.sendeeapp.network.request;

import java.util.List;

import me.brivira.sendeeapp.model.Theme;
import me.brivira.sendeeapp.model.User;
import me.brivira.sendeeapp.network.ApiCall;
import me.brivira.sendeeapp.network.response.BaseResponse;
import me.brivira.sendeeapp.network.response.SavePurchaseThemesResponseData;
import me.brivira.sendeeapp.network.response.eventbus.EventBusFailure;
import me.brivira.sendeeapp.network.response.eventbus.EventBusResponse;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class SavePurchasedThemes extends BaseRequest<SavePurchaseThemesResponseData> {

  /**
   * Supplies the session token, so it must be non-null by the time getCall runs.
   */
  private User user;
  private List<Theme> themes;

  public SavePurchasedThemes(User user, List<Theme> themes) {
    this.user = user;
    this.themes = themes;
  }

  @Override
  public Call<BaseResponse<SavePurchaseThemesResponseData>> getCall() {
    // The JSON is sent as a prebuilt text/plain string body rather than an object for the
    // converter, so the server receives exactly what getJSON produced.
    RequestBody body = RequestBody.create(MediaType.parse("text/plain"), getJSON().toString());

    return ApiCall.getInstance().getApi().savePurchasedThemes(user.getSessionToken(), body);
  }

  @Override
  public void eventBusResponsePost(Call<BaseResponse<SavePurchaseThemesResponseData>> call,
      Response<BaseResponse<SavePurchaseThemesResponseData>> response) {
    EventBus.getDefault().post(new ResponseEvent(call, response));
  }

  @Override
  public void eventBusFailurePost(Call<BaseResponse<SavePurchaseThemesResponseData>> call,
      Throwable e) {
    EventBus.getDefault().post(new FailedEvent(call, e));
  }

  private JSONObject getJSON() {

    JSONObject jsonObject = new JSONObject();
    JSONArray jsonArray = new JSONArray();

    // Only each theme's id is sent. For example, themes with ids 3 and 7 give {"themeId":[3,7]},
    // and an empty list gives {"themeId":[]}.
    for (Theme theme : themes) {
      jsonArray.put(theme.getThemeId());
    }

    // The key is a constant, so this catch is only there to satisfy the checked JSONException.
    try {
      jsonObject.put("themeId", jsonArray);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return jsonObject;
  }

  /**
   * These are inner event types, so subscribers can register for this request's events by type.
   */
  public class ResponseEvent
      extends EventBusResponse<BaseResponse<SavePurchaseThemesResponseData>> {

    public ResponseEvent(Call<BaseResponse<SavePurchaseThemesResponseData>> call,
        Response<BaseResponse<SavePurchaseThemesResponseData>> response) {
      super(call, response);
    }
  }

  public class FailedEvent
      extends EventBusFailure<BaseResponse<SavePurchaseThemesResponseData>> {

    public FailedEvent(Call<BaseResponse<SavePurchaseThemesResponseData>> call, Throwable e) {
      super(call, e);
    }
  }
}
