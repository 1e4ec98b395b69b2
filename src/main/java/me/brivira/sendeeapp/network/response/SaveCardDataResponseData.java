/*
 * Declares no fields; the saved card data is not echoed back.
 */
package me.brivira.sendeeapp.network.response;

public class SaveCardDataResponseData extends BaseResponseData {

  public SaveCardDataResponseData() {
  }
}
