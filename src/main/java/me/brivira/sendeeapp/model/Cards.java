/*
 * Gson target for one user's id, name and three cards, read from keys A, B and C. A card missing
 * from the JSON leaves its field null, and with no setters the values come only from
 * deserialization.
 */
package me.brivira.sendeeapp.model;

import com.google.gson.annotations.SerializedName;

public class Cards {

    @SerializedName("userId")
    private long userId;
    @SerializedName("userName")
    private String userName;
    @SerializedName("A")
    private Card A;
    @SerializedName("B")
    private Card B;
    @SerializedName("C")
    private Card C;

    public long getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public Card getA() {
        return A;
    }

    public Card getB() {
        return B;
    }

    public Card getC() {
        return C;
    }
}
