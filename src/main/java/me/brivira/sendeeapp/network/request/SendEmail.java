/*
 * Asks the server to email a vcf payload to a given address, using the user's session token, and
 * reports the result over EventBus. Unlike the requests that build a JSON string, getCall passes a
 * SendEmailRequestBody object, which the Retrofit converter serializes using the annotated keys.
 * Both callbacks only wrap the call and post it; nothing local is changed.
 */
package me.brivira.sendeeapp.network.request;

import com.google.gson.annotations.SerializedName;

import me.brivira.sendeeapp.model.User;
import me.brivira.sendeeapp.network.ApiCall;
import me.brivira.sendeeapp.network.response.BaseResponse;
import me.brivira.sendeeapp.network.response.SendEmailResponseData;
import me.brivira.sendeeapp.network.response.eventbus.EventBusFailure;
import me.brivira.sendeeapp.network.response.eventbus.EventBusResponse;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Send email
 */

public class SendEmail extends BaseRequest<SendEmailResponseData> {

  private String email;
  private String vcf;
  private User user;

  /**
   * The address and the vcf text are stored as given and only read when getCall builds the body.
   */
  public SendEmail(User user, String email, String vcf) {
    this.user = user;
    this.email = email;
    this.vcf = vcf;
  }

  @Override
  public Call<BaseResponse<SendEmailResponseData>> getCall() {
    return ApiCall.getInstance()
        .getApi()
        .sendEmail(user.getSessionToken(), new SendEmailRequestBody(email, vcf));
  }

  @Override
  public void eventBusResponsePost(Call<BaseResponse<SendEmailResponseData>> call,
      Response<BaseResponse<SendEmailResponseData>> response) {
    EventBus.getDefault().post(new ResponseEvent(call, response));
  }

  @Override
  public void eventBusFailurePost(Call<BaseResponse<SendEmailResponseData>> call, Throwable e) {
    EventBus.getDefault().post(new FailedEvent(call, e));
  }

  public static class SendEmailRequestBody {
    @SerializedName("email") final String email;
    @SerializedName("vcf") final String vcf;

    public SendEmailRequestBody(String email, String vcf) {
      this.email = email;
      this.vcf = vcf;
    }
  }

  /**
   * Subscribers receive either this or FailedEvent for each request and tell them apart by type.
   */
  public class ResponseEvent extends EventBusResponse<BaseResponse<SendEmailResponseData>> {

    public ResponseEvent(Call<BaseResponse<SendEmailResponseData>> call,
        Response<BaseResponse<SendEmailResponseData>> response) {
      super(call, response);
    }
  }

  public class FailedEvent extends EventBusFailure<BaseResponse<SendEmailResponseData>> {

    public FailedEvent(Call<BaseResponse<SendEmailResponseData>> call, Throwable e) {
      super(call, e);
    }
  }
}
