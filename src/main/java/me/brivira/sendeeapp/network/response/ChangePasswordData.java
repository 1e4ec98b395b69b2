package me.brivira.sendeeapp.network.response;

/**
 * Hold json object with password changing data.
 */
public class ChangePasswordData extends BaseResponseData {

  /**
   * Declares no fields, so any payload sent with this response is ignored by Gson; it only types
   * the request.
   */
  public ChangePasswordData() {
  }
}
