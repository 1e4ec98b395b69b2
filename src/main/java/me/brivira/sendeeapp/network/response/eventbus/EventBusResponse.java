/*
 * Pairs a Retrofit Call with the Response it produced. Both can then travel as one immutable
 * object and be read back through the getters.
 */
package me.brivira.sendeeapp.network.response.eventbus;

import me.brivira.sendeeapp.network.response.BaseResponse;

import retrofit2.Call;
import retrofit2.Response;

public class EventBusResponse<T extends BaseResponse> {

  private Call<T> call;
  private Response<T> response;

  public EventBusResponse(Call<T> call, Response<T> response) {
    this.call = call;
    this.response = response;
  }

  public Call<T> getCall() {
    return call;
  }

  public Response<T> getResponse() {
    return response;
  }
}
