/*
 * Models the login reply: identity, session token, a secret number, push and theme settings, VIP
 * splash data, main-page name visibility and profile Images. Gson fills each private field from
 * its SerializedName key. Absent keys leave objects null, numbers zero and flags false. Session
 * token and user id are the only settable fields, so code can overwrite them after parsing.
 */
package me.brivira.sendeeapp.network.response;

import com.google.gson.annotations.SerializedName;

import me.brivira.sendeeapp.model.Images;

/**
 * Hold json object representation.
 */
public class LoginResponseData extends BaseResponseData {

    /**
     * Read as int here, while GetCardDataData reads the same "userId" key into a long.
     */
    @SerializedName("userId")
    private int userId;

    @SerializedName("sessionToken")
    private String sessionToken;

    @SerializedName("firstName")
    private String firstName;

    @SerializedName("lastName")
    private String lastName;

    /**
     * Held as a long, while RegenerateQRResponseData reads "secretNumber" into an int.
     */
    @SerializedName("secretNumber")
    private long secretNumber;

    @SerializedName("vipSplashImageUrl")
    private String vipSplashImageUrl;

    @SerializedName("pushActive")
    private boolean pushActive;

    @SerializedName("themeId")
    private int themeId;

    /**
     * A separate flag from vipSplashImageUrl; hasVipSplash returns it.
     */
    @SerializedName("vipSplash")
    private boolean vipSplash;

    @SerializedName("themeVariation")
    private int themeVariation;

    @SerializedName("showFirstNameOnMainPage")
    private boolean showFirstNameOnMainPage;

    @SerializedName("showLastNameOnMainPage")
    private boolean showLastNameOnMainPage;

    /**
     * Filled from the JSON key "image", not "images".
     */
    @SerializedName("image")
    private Images images;

    public LoginResponseData() {
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getVipSplashImageUrl() {
        return vipSplashImageUrl;
    }

    public long getSecretNumber() {
        return secretNumber;
    }

    public boolean isPushActive() {
        return pushActive;
    }

    public int getThemeId() {
        return themeId;
    }

    public int getThemeVariation() {
        return themeVariation;
    }

    public boolean hasVipSplash() {
        return vipSplash;
    }

    public Images getImages() {
        return images;
    }

    public boolean isShowFirstNameOnMainPage() {
        return showFirstNameOnMainPage;
    }

    public boolean isShowLastNameOnMainPage() {
        return showLastNameOnMainPage;
    }
}
