/*
 * Reads the reply's "success" flag. isSuccess is false when the key is missing.
 */
package me.brivira.sendeeapp.network.response;

import com.google.gson.annotations.SerializedName;

public class SaveCardItemsVisibilityData extends BaseResponseData {

  @SerializedName("success")
  private boolean success;

  public SaveCardItemsVisibilityData() {
  }

  public boolean isSuccess() {
    return success;
  }

}
