/*
 * Declares the backend endpoints for Retrofit. Each method names an HTTP verb and a path, and each
 * parameter becomes a header, a body or the full URL. Every call except login, registration,
 * forgotten password and the two downloads sends the session token in the User-Sessiontoken
 * header. Backend replies arrive wrapped in BaseResponse, whose result and error fields
 * BaseCallback checks. Most methods return Call for callback use; a few endpoints also have
 * Observable variants for RxJava chains.
 */
package me.brivira.sendeeapp.network;

import io.reactivex.Observable;

import java.util.List;

import me.brivira.sendeeapp.model.ReceivedCards;
import me.brivira.sendeeapp.model.Theme;
import me.brivira.sendeeapp.network.request.ChangePassword;
import me.brivira.sendeeapp.network.request.CreateCardItem;
import me.brivira.sendeeapp.network.request.DeleteCardItem;
import me.brivira.sendeeapp.network.request.DeleteGotCard;
import me.brivira.sendeeapp.network.request.DeleteSentCard;
import me.brivira.sendeeapp.network.request.ForgottenPassword;
import me.brivira.sendeeapp.network.request.GetOwnCards;
import me.brivira.sendeeapp.network.request.GetReceivedCard;
import me.brivira.sendeeapp.network.request.GetThemeList;
import me.brivira.sendeeapp.network.request.GetUserData;
import me.brivira.sendeeapp.network.request.Login;
import me.brivira.sendeeapp.network.request.Registration;
import me.brivira.sendeeapp.network.request.SaveImage;
import me.brivira.sendeeapp.network.request.SendEmail;
import me.brivira.sendeeapp.network.request.SetComment;
import me.brivira.sendeeapp.network.request.SetSettings;
import me.brivira.sendeeapp.network.response.BaseResponse;
import me.brivira.sendeeapp.network.response.ChangePasswordData;
import me.brivira.sendeeapp.network.response.CreateCardItemResponseData;
import me.brivira.sendeeapp.network.response.DeleteCardItemResponseData;
import me.brivira.sendeeapp.network.response.DeleteGotCardResponseData;
import me.brivira.sendeeapp.network.response.DeleteSentCardResponseData;
import me.brivira.sendeeapp.network.response.ForgottenPasswordData;
import me.brivira.sendeeapp.network.response.GetCardDataData;
import me.brivira.sendeeapp.network.response.GetUserDataResponseData;
import me.brivira.sendeeapp.network.response.GetVipSplashResponseData;
import me.brivira.sendeeapp.network.response.LoginResponseData;
import me.brivira.sendeeapp.network.response.LogoutResponseData;
import me.brivira.sendeeapp.network.response.OwnCardResponseData;
import me.brivira.sendeeapp.network.response.RegenerateQRResponseData;
import me.brivira.sendeeapp.network.response.RegistrationResponseData;
import me.brivira.sendeeapp.network.response.SaveCardDataResponseData;
import me.brivira.sendeeapp.network.response.SaveCardItemsDataResponseData;
import me.brivira.sendeeapp.network.response.SaveCardItemsVisibilityData;
import me.brivira.sendeeapp.network.response.SaveImageResponseData;
import me.brivira.sendeeapp.network.response.SavePurchaseThemesResponseData;
import me.brivira.sendeeapp.network.response.SendCardData;
import me.brivira.sendeeapp.network.response.SendEmailResponseData;
import me.brivira.sendeeapp.network.response.SetCommentData;
import me.brivira.sendeeapp.network.response.SetSettingsResponseData;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface QuickPassApi {
    /**
     * Paths have no leading slash, so Retrofit appends them after the base URL's index.php/
     * segment; "user/login" becomes index.php/user/login. A leading slash would resolve from the
     * host root and drop that segment. The typed body object is serialized to JSON by Gson.
     */
    @POST("user/login")
    Call<BaseResponse<LoginResponseData>> login(@Body Login.LoginRequestBody body);

    /**
     * A GET carries no body, so the token header is its only input.
     */
    @GET("user/splash")
    Call<BaseResponse<GetVipSplashResponseData>> getVipSplash(@Header("User-Sessiontoken") String sessionToken);

    @POST("user/register")
    Call<BaseResponse<RegistrationResponseData>> registration(@Body Registration.RegistrationRequestBody body);

    @POST("user/forgotPassword")
    Call<BaseResponse<ForgottenPasswordData>> forgottenPassword(@Body ForgottenPassword.ForgottenPasswordRequestBody body);

    @POST("user/newPassword")
    Call<BaseResponse<ChangePasswordData>> changePassword(@Header("User-Sessiontoken") String sessionToken,
                                                  @Body ChangePassword.ChangePasswordRequestBody body);

    /**
     * Logout also needs only the token header.
     */
    @GET("user/logout")
    Call<BaseResponse<LogoutResponseData>> logout(@Header("User-Sessiontoken") String sessionToken);

    /**
     * Sends both the token header and a Gson-serialized request object.
     */
    @POST("user/data")
    Call<BaseResponse<GetUserDataResponseData>> getUserData(@Header("User-Sessiontoken") String sessionToken,
                                                          @Body GetUserData.GetUserDataRequestBody body);

    @POST("user/setting")
    Call<BaseResponse<SetSettingsResponseData>> setSettings(@Header("User-Sessiontoken") String sessionToken,
                                                  @Body SetSettings.SetSettingsRequestBody body);

    @POST("user/image")
    Call<BaseResponse<SaveImageResponseData>> saveImage(@Header("User-Sessiontoken") String sessionToken,
                                                        @Body SaveImage.SaveImageRequestBody body);

    /**
     * Takes no body argument; only the session token header is passed.
     */
    @POST("user/newSecretNumber")
    Call<BaseResponse<RegenerateQRResponseData>> regenerateQR(@Header("User-Sessiontoken") String sessionToken);


    /** Theme **/

    @POST("theme/item")
    Call<BaseResponse<List<Theme>>> getThemeList(@Header("User-Sessiontoken") String sessionToken,
                                                         @Body GetThemeList.GetThemeListRequestBody body);

    /**
     * A raw okhttp RequestBody is sent exactly as built, without Gson, so the caller sets its
     * content type and encoding; the same holds for the other card calls taking RequestBody.
     */
    @POST("theme/purchase")
    Call<BaseResponse<SavePurchaseThemesResponseData>> savePurchasedThemes(@Header("User-Sessiontoken") String sessionToken,
                                                        @Body RequestBody body);


    /** Card **/

    @POST("card/setting")
    Call<BaseResponse<SaveCardDataResponseData>> saveCardData(@Header("User-Sessiontoken") String sessionToken,
                                                  @Body RequestBody body);

    /**
     * Takes no body argument; only the token header is passed.
     */
    @POST("card/data")
    Call<BaseResponse<GetCardDataData>> getCardData(@Header("User-Sessiontoken") String sessionToken);

    @POST("card/item")
    Call<BaseResponse<OwnCardResponseData>> getOwnCards(@Header("User-Sessiontoken") String sessionToken,
                                               @Body GetOwnCards.GetOwnCardsRequestBody body);

    /**
     * Shares the card/newData path with createCardItemRx below. This variant takes a prebuilt
     * RequestBody and returns a Call, while the other takes the typed request, serialized by Gson,
     * and returns an Observable.
     */
    @POST("card/newData")
    Call<BaseResponse<CreateCardItemResponseData>> createCardItem(@Header("User-Sessiontoken") String sessionToken,
                                                       @Body RequestBody body);

    /**
     * The adapter is created without a scheduler, so the request runs on the thread that
     * subscribes. The Observable emits the parsed body once and then completes; a non-2xx status
     * arrives as an error instead.
     */
    @POST("card/newData")
    Observable<BaseResponse<CreateCardItemResponseData>> createCardItemRx(@Header("User-Sessiontoken") String sessionToken,
                                                                          @Body CreateCardItem.CreateCardItemRequestBody body);

    /**
     * Item content edits use a raw RequestBody like the other card writes.
     */
    @POST("card/editData")
    Call<BaseResponse<SaveCardItemsDataResponseData>> saveCardItemsData(@Header("User-Sessiontoken") String sessionToken,
                                                 @Body RequestBody body);


    /**
     * Visibility changes go to their own path but follow the same raw-body pattern.
     */
    @POST("card/visible")
    Call<BaseResponse<SaveCardItemsVisibilityData>> saveCardItemsVisibility(@Header("User-Sessiontoken") String sessionToken,
                                                 @Body RequestBody body);

    /**
     * Shares card/deleteData with deleteCardItemRx below: raw body with a Call here, typed body
     * with an Observable there.
     */
    @POST("card/deleteData")
    Call<BaseResponse<DeleteCardItemResponseData>> deleteCardItem(@Header("User-Sessiontoken") String sessionToken,
                                     @Body RequestBody body);

    @POST("card/deleteData")
    Observable<BaseResponse<DeleteCardItemResponseData>> deleteCardItemRx(@Header("User-Sessiontoken") String sessionToken,
                                   @Body DeleteCardItem.DeleteCardItemRequestBody body);

    /**
     * Sending a card also takes a prebuilt RequestBody.
     */
    @POST("card/send")
    Call<BaseResponse<SendCardData>> sendCard(@Header("User-Sessiontoken") String sessionToken,
                             @Body RequestBody body);


    /** Received and sent cards **/

    @POST("card/got")
    Call<BaseResponse<List<ReceivedCards>>> getReceivedCard(@Header("User-Sessiontoken") String sessionToken,
                                          @Body GetReceivedCard.GetReceivedCardRequestBody body);

    /**
     * Same card/got path as getReceivedCard above, but as a GET with no body; both parse into the
     * same list type.
     */
    @GET("card/got")
    Call<BaseResponse<List<ReceivedCards>>> getReceivedCards(@Header("User-Sessiontoken") String sessionToken);

    /**
     * Deleting a received card sends a Gson-serialized typed request.
     */
    @POST("card/deleteGot")
    Call<BaseResponse<DeleteGotCardResponseData>> deleteGotCard(@Header("User-Sessiontoken") String sessionToken,
                                       @Body DeleteGotCard.DeleteGotCardRequestBody body);

    /**
     * Sent cards are parsed into the same ReceivedCards list type used for received cards.
     */
    @POST("card/sendedV2")
    Call<BaseResponse<List<ReceivedCards>>> getSentCards(@Header("User-Sessiontoken") String sessionToken);

    /**
     * Deleting a sent card mirrors deleteGotCard on its own path.
     */
    @POST("card/deleteSended")
    Call<BaseResponse<DeleteSentCardResponseData>> deleteSentCard(@Header("User-Sessiontoken") String sessionToken,
                                         @Body DeleteSentCard.DeleteSentCardRequestBody body);

    /**
     * The comment text travels in a typed request object that Gson serializes.
     */
    @POST("card/comment")
    Call<BaseResponse<SetCommentData>> setComment(@Header("User-Sessiontoken") String sessionToken,
                                       @Body SetComment.SetCommentRequestBody body);

    /**
     * The email request likewise uses a typed, Gson-serialized body.
     */
    @POST("card/email")
    Call<BaseResponse<SendEmailResponseData>> sendEmail(@Header("User-Sessiontoken") String sessionToken,
                                             @Body SendEmail.SendEmailRequestBody body);


    /** QR Code **/

    @Headers({"Content-type: application/json", "X-RapidAPI-Key: YOUR_RAPIDAPI_KEY", "X-RapidAPI-Host: qrcode-monkey.p.rapidapi.com"})
    @POST("https://qrcode-monkey.p.rapidapi.com/qr/custom")
    Call<ResponseBody> downloadQR(@Body RequestBody body);

    @GET
    Observable<Response<ResponseBody>> downloadFile(@Url String fileUrl);
}
