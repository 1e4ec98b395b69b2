package me.brivira.sendeeapp.network.response;

import com.google.gson.annotations.SerializedName;

import me.brivira.sendeeapp.model.Images;

/**
 * Name and photo of another user. Any key missing from the JSON leaves its field null or 0.
 */
public class GetUserDataResponseData extends BaseResponseData {

  @SerializedName("userId")
  private long userId;

  @SerializedName("firstName")
  private String firstName;

  @SerializedName("lastName")
  private String lastName;

  @SerializedName("image")
  private Images images;

  public String getFirstName() {
    return firstName;
  }

  public String getLastName() {
    return lastName;
  }

  public Images getImages() {
    return images;
  }
}
