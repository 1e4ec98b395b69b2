package me.brivira.sendeeapp.network.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Data model for json response to create card item request.
 */
public class CreateCardItemResponseData extends BaseResponseData {

  /**
   * Null if the server omits this key, because Gson leaves fields of absent keys untouched.
   */
  @SerializedName("cardDataIdArray")
  List<Long> cardDataIdArray;

  public CreateCardItemResponseData() {
  }

  /**
   * Returns the list held by this object, not a copy.
   */
  public List<Long> getCardDataIdArray() {
    return cardDataIdArray;
  }
}
