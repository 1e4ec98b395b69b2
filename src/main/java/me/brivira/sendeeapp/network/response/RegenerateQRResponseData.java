/*
 * Reads the new "secretNumber" as an int. With no constructor declared, Java's default one is
 * used.
 */
package me.brivira.sendeeapp.network.response;

import com.google.gson.annotations.SerializedName;

public class RegenerateQRResponseData extends BaseResponseData {

    @SerializedName("secretNumber")
    private int secretNumber;

    public int getSecretNumber() {
        return secretNumber;
    }
}
