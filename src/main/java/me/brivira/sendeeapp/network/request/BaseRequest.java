/*
 * Sends one Retrofit call per request object and turns its outcome into eventBusResponsePost or
 * eventBusFailurePost, which subclasses override to store data or post events. makeRequest builds
 * the call through getCall, skips it while an identical call is running, and routes responses with
 * no body to the failure path.
 */
package me.brivira.sendeeapp.network.request;

import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.HashMap;

import me.brivira.sendeeapp.activity.BaseActivity;
import me.brivira.sendeeapp.network.BaseCallback;
import me.brivira.sendeeapp.network.response.BaseResponse;

import okio.Buffer;

import retrofit2.Call;
import retrofit2.Response;

public abstract class BaseRequest<T> {

    public abstract Call<BaseResponse<T>> getCall();

    // running calls keyed by request url and body, so the same request is not sent twice
    private static HashMap<String, Call> inProgressCalls = new HashMap<>();

    /**
     * The key is the url, a space, then the body text; with no body it is the url and a trailing
     * space.
     */
    private static String key(Call call) {
        Buffer body = new Buffer();
        try {
            if (call.request().body() != null) {
                call.request().body().writeTo(body);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return call.request().url() + " " + body.readUtf8();
    }

    protected BaseActivity activity;

    public Call<BaseResponse<T>> makeRequest(final BaseActivity activity) {

        this.activity = activity;

        final Call<BaseResponse<T>> call = getCall();

        // The url and the body are compared, so two requests to one url with different bodies are
        // both sent.
        final String key = key(call);
        // A duplicate is not enqueued: the running call is returned and this object's callbacks
        // never fire, so only the first request's handlers report the result.
        if(!inProgressCalls.containsKey(key)) {
            inProgressCalls.put(key, call);
            call.enqueue(new BaseCallback<BaseResponse<T>>(activity) {
                @Override
                public void onResponse(Call<BaseResponse<T>> call, Response<BaseResponse<T>> response) {
                    super.onResponse(call, response);
                    // The key is removed before dispatch so handlers may send the same request
                    // again.
                    inProgressCalls.remove(key);
                    if (response == null) {
                        onFailure(call, new Throwable("Response is null"));
                    } else if (response.body() == null) {
                        onFailure(call, new Throwable("status code: " + response.code()));
                    } else
                        BaseRequest.this.eventBusResponsePost(call, response);
                }

                @Override
                public void onFailure(Call<BaseResponse<T>> call, Throwable t) {
                    inProgressCalls.remove(key);
                    // A JSON parse error is reported to the activity as an invalid session token
                    // and skips eventBusFailurePost, so no failure event follows.
                    if(t instanceof JsonSyntaxException) {
                        notifyActivity("ERROR_INVALID_SESION_TOKEN");
                    } else {
                        super.onFailure(call, t);
                        BaseRequest.this.eventBusFailurePost(call, t);
                    }
                }
            });
            return call;
        } else {
            return inProgressCalls.get(key);
        }
    }

    /**
     * No-op defaults; subclasses override the ones they need.
     */
    public void eventBusResponsePost(Call<BaseResponse<T>> call, Response<BaseResponse<T>> response) {}

    public void eventBusFailurePost(Call<BaseResponse<T>> call, Throwable t) {}

    public BaseActivity getActivity() {
        return activity;
    }

}
