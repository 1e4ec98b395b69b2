/*
 * Models the registration reply with the same keys as LoginResponseData, minus the main-page name
 * flags and the image. Gson fills the fields by SerializedName, and missing keys leave defaults.
 * Here only userId has a setter; sessionToken keeps its parsed value.
 */
package me.brivira.sendeeapp.network.response;

import com.google.gson.annotations.SerializedName;

/**
 * Hold json object representation.
 */
public class RegistrationResponseData extends BaseResponseData {

  @SerializedName("userId")
  private int userId;

  @SerializedName("sessionToken")
  private String sessionToken;

  @SerializedName("firstName")
  private String firstName;

  @SerializedName("lastName")
  private String lastName;

  /**
   * A long, matching LoginResponseData's type for the same key.
   */
  @SerializedName("secretNumber")
  private long secretNumber;

  @SerializedName("vipSplashImageUrl")
  private String vipSplashImageUrl;

  @SerializedName("pushActive")
  private boolean pushActive;

  @SerializedName("themeId")
  private int themeId;

  @SerializedName("vipSplash")
  private boolean vipSplash;

  /**
   * Current user theme variation
   */
  @SerializedName("themeVariation")
  private int themeVariation;

  public RegistrationResponseData() {}

  public String getSessionToken() {
    return sessionToken;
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

  /**
   * The only mutator here; it replaces the parsed id after deserialization.
   */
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
}
