/*
 * Reads the JSON "url" key; getVipSplashImageUrl returns it, or null when absent.
 */
package me.brivira.sendeeapp.network.response;

import com.google.gson.annotations.SerializedName;

public class GetVipSplashResponseData extends BaseResponseData {

  @SerializedName("url")
  private String url;

  public GetVipSplashResponseData() {
  }

  public String getVipSplashImageUrl() {
    return url;
  }
}
