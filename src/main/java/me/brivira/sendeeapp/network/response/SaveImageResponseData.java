/*
 * Carries the Images object from the reply's "image" key. getImages returns null if that key is
 * absent.
 */
package me.brivira.sendeeapp.network.response;

import com.google.gson.annotations.SerializedName;

import me.brivira.sendeeapp.model.Images;

public class SaveImageResponseData extends BaseResponseData {

  @SerializedName("image")
  private Images images;

  public Images getImages() {
    return images;
  }

  public SaveImageResponseData() {
  }
}
