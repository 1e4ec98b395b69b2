package me.brivira.sendeeapp.network.response.eventbus;

import me.brivira.sendeeapp.network.response.BaseResponse;

import retrofit2.Call;

/**
 * Keeps the Retrofit Call next to the Throwable that ended it, so an event-bus subscriber can tell
 * which request failed. Both are stored as given.
 */
public class EventBusFailure<T extends BaseResponse> {

  private Call<T> call;
  private Throwable throwable;

  public EventBusFailure(Call<T> call, Throwable throwable) {
    this.call = call;
    this.throwable = throwable;
  }

  public Call<T> getCall() {
    return call;
  }

  public Throwable getThrowable() {
    return throwable;
  }
}
