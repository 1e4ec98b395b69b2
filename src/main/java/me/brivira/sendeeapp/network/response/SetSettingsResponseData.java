package me.brivira.sendeeapp.network.response;

/**
 * Hold json object representation.
 */
public class SetSettingsResponseData extends BaseResponseData {

  /**
   * Declares no fields, so any payload sent with this response is ignored by Gson; it only types
   * the request.
   */
  public SetSettingsResponseData() {
  }
}
