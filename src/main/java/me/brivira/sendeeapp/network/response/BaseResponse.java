package me.brivira.sendeeapp.network.response;

import com.google.gson.annotations.SerializedName;

/**
 * Envelope of every server answer: a result, an error code on failure, and the data.
 */
public class BaseResponse<T> {

  @SerializedName("result")
  private String result;

  @SerializedName("errorInfo")
  private String errorInfo;

  @SerializedName("data")
  private T data;

  public String getResult() {
    return result;
  }

  public String getErrorInfo() {
    return errorInfo;
  }

  public T getData() {
    return data;
  }

  /**
   * True only for the result "failure"; a missing result counts as no error.
   */
  public boolean hasError() {
    return "failure".equals(result);
  }
}
