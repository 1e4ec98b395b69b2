/*
 * Holds a user's card data reply: the owner's id and names, an Images value, and a list of
 * CardItem entries. Gson fills the private fields by their SerializedName keys. Only getters are
 * exposed, so the data is read-only once parsed.
 */
package me.brivira.sendeeapp.network.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import me.brivira.sendeeapp.model.CardItem;
import me.brivira.sendeeapp.model.Images;

public class GetCardDataData extends BaseResponseData {

  @SerializedName("userId")
  private long userId;

  @SerializedName("firstName")
  private String firstName;

  @SerializedName("lastName")
  private String lastName;

  /**
   * Mapped from the singular JSON key "image" into the plural-named field and getter.
   */
  @SerializedName("image")
  private Images images;

  /**
   * Stays null when the reply omits "cardData", so check it before iterating.
   */
  @SerializedName("cardData")
  private List<CardItem> cardData;

  public GetCardDataData() {
  }

  public long getUserId() {
    return userId;
  }

  public String getFirstName() {
    return firstName;
  }

  public String getLastName() {
    return lastName;
  }

  public Images getImages() {
    return images;
  }

  public List<CardItem> getCardData() {
    return cardData;
  }
}
