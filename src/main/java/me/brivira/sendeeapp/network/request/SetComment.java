/*
 * Saves a comment for a card on the server and, when the server reports no error, copies it onto
 * the local Realm card. getCall sends a SetCommentRequestBody, which the converter serializes. The
 * response callback does the Realm write before posting ResponseEvent, so subscribers observe the
 * updated card. A failure posts FailedEvent with no local change.
 */
package me.brivira.sendeeapp.network.request;

import com.google.gson.annotations.SerializedName;

import io.realm.Realm;

import me.brivira.sendeeapp.model.Card;
import me.brivira.sendeeapp.model.User;
import me.brivira.sendeeapp.network.ApiCall;
import me.brivira.sendeeapp.network.response.BaseResponse;
import me.brivira.sendeeapp.network.response.SetCommentData;
import me.brivira.sendeeapp.network.response.eventbus.EventBusFailure;
import me.brivira.sendeeapp.network.response.eventbus.EventBusResponse;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Send comment request to save it
 */

public class SetComment extends BaseRequest<SetCommentData> {

  private long cardId;
  private String comment;
  private User user;

  public SetComment(User user, long cardId, String comment) {
    this.user = user;
    this.cardId = cardId;
    this.comment = comment;
  }

  @Override
  public Call<BaseResponse<SetCommentData>> getCall() {
    return ApiCall.getInstance()
        .getApi()
        .setComment(user.getSessionToken(), new SetCommentRequestBody(cardId, comment));
  }

  @Override
  public void eventBusResponsePost(Call<BaseResponse<SetCommentData>> call,
      Response<BaseResponse<SetCommentData>> response) {
    // An error body skips the write but still posts ResponseEvent, so subscribers must check
    // hasError themselves.
    if (!response.body().hasError()) {
      // executeTransaction runs the block and commits it synchronously on the calling thread,
      // before the event below is posted.
      Realm.getDefaultInstance().executeTransaction(new Realm.Transaction() {
        @Override
        public void execute(Realm realm) {
          // Matched by the id given at construction; a card missing locally is left as is.
          Card card = realm.where(Card.class).equalTo("cardId", SetComment.this.cardId).findFirst();
          if (card != null) {
            card.setComment(SetComment.this.comment);
          }
        }
      });
    }

    EventBus.getDefault().post(new ResponseEvent(call, response));
  }

  @Override
  public void eventBusFailurePost(Call<BaseResponse<SetCommentData>> call, Throwable e) {
    EventBus.getDefault().post(new FailedEvent(call, e));
  }

  /**
   * Serialized with the annotated keys, so cardId 12 and comment "Nice" give
   * {"cardId":12,"comment":"Nice"}.
   */
  public static class SetCommentRequestBody {
    @SerializedName("cardId") final long cardId;
    @SerializedName("comment") final String comment;

    public SetCommentRequestBody(long cardId, String comment) {
      this.cardId = cardId;
      this.comment = comment;
    }
  }

  /**
   * Posted after any local write, so a handler sees the stored comment already in place.
   */
  public class ResponseEvent extends EventBusResponse<BaseResponse<SetCommentData>> {

    public ResponseEvent(Call<BaseResponse<SetCommentData>> call,
        Response<BaseResponse<SetCommentData>> response) {
      super(call, response);
    }
  }

  public class FailedEvent extends EventBusFailure<BaseResponse<SetCommentData>> {

    public FailedEvent(Call<BaseResponse<SetCommentData>> call, Throwable e) {
      super(call, e);
    }
  }
}
