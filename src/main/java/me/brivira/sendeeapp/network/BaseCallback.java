/*
 * Retrofit callback that checks a parsed body for a "failure" result, records the error and
 * forwards the server's error code to the activity.
 */
package me.brivira.sendeeapp.network;

import me.brivira.sendeeapp.activity.BaseActivity;
import me.brivira.sendeeapp.network.response.BaseResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BaseCallback<T extends BaseResponse> implements Callback<T> {

    /**
     * Never cleared once true, so hasError() reports whether any response seen by this instance
     * failed.
     */
    private boolean hasError = false;
    private BaseActivity activity;

    public BaseCallback(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        // Retrofit leaves body() null for non-2xx statuses, so those responses never set hasError
        // here.
        if (response != null && response.body() != null) {
            if (response.body().getResult().equals("failure")) {
                hasError = true;
                notifyActivity(response.body().getErrorInfo());
            }
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
    }

    public boolean hasError() {
        return hasError;
    }

    public void notifyActivity(String errorInfo) {
        if (errorInfo == null) return;
        if (activity == null) return;

        // Only these two exact strings trigger a callback; any other code is ignored.
        switch (errorInfo) {
            case "ERROR_VERSION_MISMATCH":
                activity.onApiVersionMismatch();
                break;
            case "ERROR_INVALID_SESION_TOKEN":
                activity.onTokenInvalid();
                break;
        }
    }
}
