/*
 * Gson target for a user record: id, names, type, email and a date, plus an Images object and a
 * list of cards. It has only getters, so values come from deserialization alone.
 */
package me.brivira.sendeeapp.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ReceivedCards {

    @SerializedName("userId")
    private long userId;
    @SerializedName("firstName")
    private String firstName;
    @SerializedName("lastName")
    private String lastName;
    /**
     * The "image" key holds an object with the three sizes, not a plain string.
     */
    @SerializedName("image")
    private Images images;
    @SerializedName("type")
    private String type;
    @SerializedName("email")
    private String email;
    /**
     * Kept as the raw JSON string; nothing here parses it.
     */
    @SerializedName("date")
    private String date;
    /**
     * The cards come from the "cardItem" key and stay null if the key is absent.
     */
    @SerializedName("cardItem")
    private List<Card> cards;

    public long getUserId() {
        return userId;
    }

    public Images getImages() {
        return images;
    }

    public List<Card> getCards() {
        return cards;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getType() {
        return type;
    }

    public String getEmail() {
        return email;
    }

    public String getDate() {
        return date;
    }
}
