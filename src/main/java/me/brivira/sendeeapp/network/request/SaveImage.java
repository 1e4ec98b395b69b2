/*
 * Uploads a base64 image string for a user, authorised by the session token, and on a reply copies
 * any returned image URLs into that user object inside a Realm transaction. The Realm instance is
 * closed after the write, and ResponseEvent is then posted. Transport failures post FailedEvent.
 */
package me.brivira.sendeeapp.network.request;

import com.google.gson.annotations.SerializedName;

import io.realm.Realm;

import me.brivira.sendeeapp.model.User;
import me.brivira.sendeeapp.network.ApiCall;
import me.brivira.sendeeapp.network.response.BaseResponse;
import me.brivira.sendeeapp.network.response.SaveImageResponseData;
import me.brivira.sendeeapp.network.response.eventbus.EventBusFailure;
import me.brivira.sendeeapp.network.response.eventbus.EventBusResponse;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;

public class SaveImage extends BaseRequest<SaveImageResponseData>{
    private User user;
    private String base64ImageString;

    public SaveImage(User user, String base64ImageString) {
        this.user = user;
        this.base64ImageString = base64ImageString;
    }

    @Override
    public Call<BaseResponse<SaveImageResponseData>> getCall() {
        // Gson sends the body as {"image": <base64 string>}.
        return ApiCall.getInstance().getApi().saveImage(user.getSessionToken(), new SaveImageRequestBody(base64ImageString));
    }

    @Override
    public void eventBusResponsePost(final Call<BaseResponse<SaveImageResponseData>> call, final Response<BaseResponse<SaveImageResponseData>> response) {
        // The URLs are written on the user passed to the constructor rather than on QPApp's
        // current user.
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // When the reply has no images, nothing is changed and the transaction commits
                // empty.
                if (response.body().getData().getImages() != null) {
                    user.setImage200Url(response.body().getData().getImages().getX200());
                    user.setImage500Url(response.body().getData().getImages().getX500());
                    user.setImageOriginalUrl(response.body().getData().getImages().getOriginal());
                }
            }
        });
        // Closing after the transaction releases this thread's reference to the default instance.
        realm.close();

        // Posted after the URLs are written, so subscribers see the new values on the user.
        EventBus.getDefault().post(new ResponseEvent(call, response));
    }

    @Override
    public void eventBusFailurePost(Call<BaseResponse<SaveImageResponseData>> call, Throwable t) {
        EventBus.getDefault().post(new FailedEvent(call, t));
    }

    /**
     * Gson body with a single field, sent under the name "image".
     */
    public static class SaveImageRequestBody {
        @SerializedName("image") final String image;

        public SaveImageRequestBody(String image) {
            this.image = image;
        }
    }

    public class ResponseEvent extends EventBusResponse<BaseResponse<SaveImageResponseData>> {

        public ResponseEvent(Call<BaseResponse<SaveImageResponseData>> call, Response<BaseResponse<SaveImageResponseData>> response) {
            super(call, response);
        }
    }

    public class FailedEvent extends EventBusFailure<BaseResponse<SaveImageResponseData>> {

        public FailedEvent(Call<BaseResponse<SaveImageResponseData>> call, Throwable t) {
            super(call, t);
        }
    }

}
