/*
 * Sends one card to a user, optionally as a reply to an earlier card, and reports the result over
 * EventBus. getCall posts a hand-built JSON body with the session token. When a response arrives
 * for a reply, the replied-to card is first marked as sent in the default Realm, and the card id
 * in the response data is overwritten with the replied-to id. Then ResponseEvent is posted.
 * Failures post FailedEvent. The value -1 in cardIdReplyFrom means a plain send and gates both the
 * extra JSON field and the Realm update.
 */
package me.brivira.sendeeapp.network.request;

import com.google.gson.annotations.SerializedName;

import io.realm.Realm;

import java.util.List;

import me.brivira.sendeeapp.model.Card;
import me.brivira.sendeeapp.model.User;
import me.brivira.sendeeapp.network.ApiCall;
import me.brivira.sendeeapp.network.response.BaseResponse;
import me.brivira.sendeeapp.network.response.SendCardData;
import me.brivira.sendeeapp.network.response.eventbus.EventBusFailure;
import me.brivira.sendeeapp.network.response.eventbus.EventBusResponse;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Send card request
 */

public class SendCard extends BaseRequest<SendCardData> {

  /**
   * -1 is the sentinel for a plain send; only the four-argument constructor stores another value.
   */
  private long cardIdReplyFrom = -1;
  private long userId;
  private User user;
  private Card card;

  public SendCard(User user, long userId, Card card) {
    this.user = user;
    this.userId = userId;
    this.card = card;
  }

  /**
   * Delegates to the three-argument constructor, then marks the request as a reply.
   */
  public SendCard(User user, long userId, Card card, long cardIdReplyFrom) {
    this(user, userId, card);
    this.cardIdReplyFrom = cardIdReplyFrom;
  }

  @Override
  public Call<BaseResponse<SendCardData>> getCall() {
    RequestBody body = RequestBody.create(MediaType.parse("text/plain"), getJSON().toString());
    return ApiCall.getInstance().getApi().sendCard(user.getSessionToken(), body);
  }

  @Override
  public void eventBusResponsePost(Call<BaseResponse<SendCardData>> call,
      Response<BaseResponse<SendCardData>> response) {
    // Only replies touch local state; a plain send goes straight to the event post.
    if (cardIdReplyFrom != -1) {
      // The instance is opened and closed within this method, and the transaction commits before
      // close runs.
      Realm realm = Realm.getDefaultInstance();
      realm.executeTransaction(new Realm.Transaction() {
        @Override
        public void execute(Realm realm) {
          // A card that does not exist locally is skipped without error.
          Card card = realm.where(Card.class).equalTo("cardId", cardIdReplyFrom).findFirst();
          if (card != null) {
            card.setSent(true);
          }
        }
      });
      realm.close();

      // Subscribers then see the replied-to card's id in the data, not the id the server returned.
      // This runs without checking hasError on the body.
      response.body().getData().setCardId(cardIdReplyFrom);
    }

    EventBus.getDefault().post(new ResponseEvent(call, response));
  }

  @Override
  public void eventBusFailurePost(Call<BaseResponse<SendCardData>> call, Throwable e) {
    EventBus.getDefault().post(new FailedEvent(call, e));
  }

  /**
   * Builds, for example, {"userId":5,"cardId":12,"cardData":...}, with cardData holding whatever
   * card.getVisibleItemsIdsJSON returns. The cardIdReplyFrom key is added only for replies.
   */
  private JSONObject getJSON() {
    JSONObject object = new JSONObject();

    try {
      // User id
      object.put("userId", userId);
      // Card id
      object.put("cardId", card.getId());
      // Card visible items
      object.put("cardData", card.getVisibleItemsIdsJSON());
      //cardIdReplyFrom
      if (cardIdReplyFrom != -1) {
        object.put("cardIdReplyFrom", cardIdReplyFrom);
      }
    } catch (JSONException exception) {
      // On a JSONException, the fields already put stay in the returned object.
      exception.printStackTrace();
    }

    return object;
  }

  public static class SendCardRequestBody {
    @SerializedName("userId") final long userId;
    @SerializedName("cardId") final long cardId;
    @SerializedName("cardData") final List<Long> cardData;

    public SendCardRequestBody(long userId, long cardId, List<Long> cardData) {
      this.userId = userId;
      this.cardId = cardId;
      this.cardData = cardData;
    }
  }

  /**
   * Posted on success and on failure respectively, so subscribers tell outcomes apart by type.
   */
  public class ResponseEvent extends EventBusResponse<BaseResponse<SendCardData>> {

    public ResponseEvent(Call<BaseResponse<SendCardData>> call,
        Response<BaseResponse<SendCardData>> response) {
      super(call, response);
    }
  }

  public class FailedEvent extends EventBusFailure<BaseResponse<SendCardData>> {

    public FailedEvent(Call<BaseResponse<SendCardData>> call, Throwable e) {
      super(call, e);
    }
  }
}
