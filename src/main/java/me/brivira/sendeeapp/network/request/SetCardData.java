/*
 * Saves a new name and job title for one card on the server, then mirrors them into the local
 * Realm copy once the server accepts them. getCall sends getJSON's hand-built body with the
 * session token. On a response with no error, the card with the same id is updated in a
 * transaction before ResponseEvent is posted. An error body posts the event without touching
 * Realm, and a transport failure posts FailedEvent.
 */
package me.brivira.sendeeapp.network.request;

import io.realm.Realm;

import me.brivira.sendeeapp.model.Card;
import me.brivira.sendeeapp.model.User;
import me.brivira.sendeeapp.network.ApiCall;
import me.brivira.sendeeapp.network.response.BaseResponse;
import me.brivira.sendeeapp.network.response.SaveCardDataResponseData;
import me.brivira.sendeeapp.network.response.eventbus.EventBusFailure;
import me.brivira.sendeeapp.network.response.eventbus.EventBusResponse;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Send card data request
 */

public class SetCardData extends BaseRequest<SaveCardDataResponseData> {

  private User user;
  private Card card;

  /**
   * Written both into the request body and, after a successful response, onto the stored card.
   */
  private String cardName;
  private String job;

  public SetCardData(User user, Card card, String cardName, String job) {
    this.user = user;
    this.card = card;
    this.cardName = cardName;
    this.job = job;
  }

  @Override
  public Call<BaseResponse<SaveCardDataResponseData>> getCall() {
    RequestBody body = RequestBody.create(MediaType.parse("text/plain"), getJSON().toString());

    return ApiCall.getInstance().getApi().saveCardData(user.getSessionToken(), body);
  }

  @Override
  public void eventBusResponsePost(Call<BaseResponse<SaveCardDataResponseData>> call,
      Response<BaseResponse<SaveCardDataResponseData>> response) {

    // The stored name and job are replaced only when the body reports no error.
    if (response.body().hasError()) {
      EventBus.getDefault().post(new ResponseEvent(call, response));
      return;
    }
    // The instance is opened here and closed only after the transaction has committed.
    Realm realm = Realm.getDefaultInstance();
    realm.executeTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        // The card is re-queried by id inside the transaction so the write goes to this Realm's
        // managed object. SetCardData.this.card reaches the outer field, which the local variable
        // shadows.
        Card card = realm.where(Card.class)
            .equalTo("cardId", SetCardData.this.card.getId())
            .findFirst();
        // A card absent locally is skipped; the event is still posted below.
        if (card != null) {
          card.setJob(job);
          card.setCardName(cardName);
        }
      }
    });
    realm.close();

    // The Realm write has already committed, so subscribers that read the card see the new name
    // and job.
    EventBus.getDefault().post(new ResponseEvent(call, response));
  }

  @Override
  public void eventBusFailurePost(Call<BaseResponse<SaveCardDataResponseData>> call, Throwable e) {
    EventBus.getDefault().post(new FailedEvent(call, e));
  }

  /**
   * Wraps a single entry in an array, for example
   * {"cardData":[{"cardId":12,"name":"Main","title":"Designer"}]}. The job value travels under the
   * key title.
   */
  public JSONObject getJSON() {

    JSONObject jsonObject = new JSONObject();
    JSONArray jsonArray = new JSONArray();
    JSONObject jsonSingleObject = new JSONObject();

    try {
      jsonSingleObject.put("cardId", card.getId());
      jsonSingleObject.put("name", cardName);
      jsonSingleObject.put("title", job);
      jsonArray.put(jsonSingleObject);
      jsonObject.put("cardData", jsonArray);
    } catch (Exception e) {

    }

    return jsonObject;
  }

  public class ResponseEvent extends EventBusResponse<BaseResponse<SaveCardDataResponseData>> {

    public ResponseEvent(Call<BaseResponse<SaveCardDataResponseData>> call,
        Response<BaseResponse<SaveCardDataResponseData>> response) {
      super(call, response);
    }
  }

  public class FailedEvent extends EventBusFailure<BaseResponse<SaveCardDataResponseData>> {

    public FailedEvent(Call<BaseResponse<SaveCardDataResponseData>> call, Throwable e) {
      super(call, e);
    }
  }
}
