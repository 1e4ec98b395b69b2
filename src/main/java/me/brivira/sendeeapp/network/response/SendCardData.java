package me.brivira.sendeeapp.network.response;

/**
 * Hold json object with card response data.
 */
public class SendCardData extends BaseResponseData {

  public long cardId;

  public SendCardData() {
  }

  public long getCardId() {
    return cardId;
  }

  public void setCardId(long cardId) {
    this.cardId = cardId;
  }
}
