package me.brivira.sendeeapp.network.response;

import com.google.gson.annotations.SerializedName;

import me.brivira.sendeeapp.model.Cards;

/**
 * The user's own cards A, B and C. Null when "cards" is absent.
 */
public class OwnCardResponseData extends BaseResponseData {

  @SerializedName("cards")
  private Cards cards;

  public Cards getCards() {
    return cards;
  }
}
