/*
 * Sends a user's card items together with first name, second name and the two show-name flags as
 * one JSON text, authorised by the user's session token. On a reply without error, the same names
 * and flags are written into the app's current user in a Realm transaction before ResponseEvent is
 * posted. Transport failures post FailedEvent.
 */
package me.brivira.sendeeapp.network.request;

import io.realm.Realm;

import java.util.List;

import me.brivira.sendeeapp.QPApp;
import me.brivira.sendeeapp.model.CardItem;
import me.brivira.sendeeapp.model.User;
import me.brivira.sendeeapp.network.ApiCall;
import me.brivira.sendeeapp.network.response.BaseResponse;
import me.brivira.sendeeapp.network.response.SaveCardItemsDataResponseData;
import me.brivira.sendeeapp.network.response.eventbus.EventBusFailure;
import me.brivira.sendeeapp.network.response.eventbus.EventBusResponse;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class SaveCardItemsData extends BaseRequest<SaveCardItemsDataResponseData> {
    private User user;
    private List<CardItem> cardItems;
    private String firstName;
    /**
     * Sent to the server under the key "lastName" but stored locally through setSecondName.
     */
    private String secondName;
    private boolean showFirstNameOnMainPage;
    private boolean showLastNameOnMainPage;

    public SaveCardItemsData(User user, List<CardItem> cardItems, String firstName, String secondName, boolean showFirstNameOnMainPage, boolean showLastNameOnMainPage) {
        this.user = user;
        this.cardItems = cardItems;
        this.firstName = firstName;
        this.secondName = secondName;
        this.showFirstNameOnMainPage = showFirstNameOnMainPage;
        this.showLastNameOnMainPage = showLastNameOnMainPage;
    }

    @Override
    public Call<BaseResponse<SaveCardItemsDataResponseData>> getCall() {
        // The JSON string goes out as a raw text/plain body rather than through a Gson-serialized
        // object.
        RequestBody body = RequestBody.create(MediaType.parse("text/plain"), createJsonString());
        return ApiCall.getInstance().getApi().saveCardItemsData(user.getSessionToken(), body);
    }

    @Override
    public void eventBusResponsePost(Call<BaseResponse<SaveCardItemsDataResponseData>> call, Response<BaseResponse<SaveCardItemsDataResponseData>> response) {
        // Local name fields and flags are updated only on a response that reports no error. On
        // failure the stored user keeps its old values.
        if (response.body().hasError()) {
            EventBus.getDefault().post(new ResponseEvent(call, response));
            return;
        }
        Realm realm = Realm.getDefaultInstance();
        // Writes the constructor values, which are the same ones that were sent, into the current
        // user; Realm requires such changes inside a write transaction.
        realm.executeTransaction(transactionRealm -> {
            QPApp.getApp().getCurrentUser().setFirstName(firstName);
            QPApp.getApp().getCurrentUser().setSecondName(secondName);
            QPApp.getApp().getCurrentUser().setShowFirstNameOnMainPage(showFirstNameOnMainPage);
            QPApp.getApp().getCurrentUser().setShowLastNameOnMainPage(showLastNameOnMainPage);
        });
        EventBus.getDefault().post(new ResponseEvent(call, response));
    }

    @Override
    public void eventBusFailurePost(Call<BaseResponse<SaveCardItemsDataResponseData>> call, Throwable t) {
        EventBus.getDefault().post(new FailedEvent(call, t));
    }

    /**
     * Two items, for example, give
     * {"cardData":[item1,item2],"firstName":…,"lastName":…,"showFirstNameOnMainPage":true,"showLastNameOnMainPage":false},
     * where each element is what CardItem.createJSON returns.
     */
    private String createJsonString() {
        JSONObject mainObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        // Items keep list order; an empty list gives "cardData":[].
        for (CardItem cardItem: cardItems) {
            jsonArray.put(cardItem.createJSON());
        }
        // JSONObject.put with a null value removes the key, so a null first or second name leaves
        // that key out of the text; if a put throws, the keys added before it are still returned.
        try {
                mainObject.put("cardData", jsonArray);
                mainObject.put("firstName", firstName);
                mainObject.put("lastName", secondName);
                mainObject.put("showFirstNameOnMainPage", showFirstNameOnMainPage);
                mainObject.put("showLastNameOnMainPage", showLastNameOnMainPage);
        } catch (Exception e) {}
        return mainObject.toString();
    }

    public class ResponseEvent extends EventBusResponse<BaseResponse<SaveCardItemsDataResponseData>> {

        public ResponseEvent(Call<BaseResponse<SaveCardItemsDataResponseData>> call, Response<BaseResponse<SaveCardItemsDataResponseData>> response) {
            super(call, response);
        }
    }

    public class FailedEvent extends EventBusFailure<BaseResponse<SaveCardItemsDataResponseData>> {

        public FailedEvent(Call<BaseResponse<SaveCardItemsDataResponseData>> call, Throwable t) {
            super(call, t);
        }
    }
}
