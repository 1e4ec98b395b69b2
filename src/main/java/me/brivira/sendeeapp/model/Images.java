/*
 * Gson holder for three image strings under the keys "200", "500" and "original". Java names
 * cannot begin with a digit, so the fields use an x prefix.
 */
package me.brivira.sendeeapp.model;

import com.google.gson.annotations.SerializedName;

public class Images {

    @SerializedName("200")
    private String x200;
    @SerializedName("500")
    private String x500;
    @SerializedName("original")
    private String original;

    public String getX200() {
        return x200;
    }

    public String getX500() {
        return x500;
    }

    public String getOriginal() {
        return original;
    }
}
