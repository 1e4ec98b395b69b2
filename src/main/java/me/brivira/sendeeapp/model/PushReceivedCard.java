/*
 * Builds a received-card record from the string key/value map of a push message. Numbers and flags
 * are parsed from text, and a nested JSON string under "image" is split into three image strings.
 * Absent keys fall back to -1, false or null. The class is Serializable and has only getters, so
 * its state is fixed once the constructor has run.
 */
package me.brivira.sendeeapp.model;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceivedCard implements Serializable {

    private long userId;
    private String firstName;
    private String lastName;
    private String img200;
    private String img500;
    private String imgOriginal;
    private long receivedCardId;
    private String type;
    private boolean isTest;
    private boolean isResponseCard;

    /**
     * Missing userId or cardId become -1. A key that is present but not numeric throws
     * NumberFormatException and aborts construction. Missing name or type strings stay null.
     */
    public PushReceivedCard(Map<String, String> map) {
        this.userId = map.containsKey("userId") ? Long.parseLong(map.get("userId")) : -1l;
        this.firstName = map.get("firstName");
        this.lastName = map.get("lastName");
        // Boolean.parseBoolean and Boolean.valueOf return true only for "true", ignoring case. So
        // "1" or "yes" read as false, the same as an absent key.
        this.isResponseCard = map.containsKey("isResponseCard") ? Boolean.parseBoolean(map.get("isResponseCard")) : false;
        // The id is read from the "cardId" key.
        this.receivedCardId = map.containsKey("cardId") ? Long.parseLong(map.get("cardId")) : -1l;
        this.type = map.get("type");
        this.isTest = map.containsKey("test") ? (Boolean.valueOf(map.get("test"))) : false;

        // isNull is true both for an absent key and for a JSON null, so either case leaves that
        // size null rather than an empty string. Invalid JSON is caught and printed, leaving all
        // three images null.
        if (map.containsKey("image")) {
            try {
                JSONObject image = new JSONObject(map.get("image"));
                this.img200 = image.isNull("200") ? null : image.optString("200");
                this.img500 = image.isNull("500") ? null : image.optString("500");
                this.imgOriginal = image.isNull("original") ? null : image.optString("original");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    public long getUserId() {
        return userId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getImg200() {
        return img200;
    }

    public String getImg500() {
        return img500;
    }

    public String getImgOriginal() {
        return imgOriginal;
    }

    public long getReceivedCardId() {
        return receivedCardId;
    }

    public String getType() {
        return type;
    }

    public boolean isTest() {
        return isTest;
    }

    public boolean isResponseCard() {
        return isResponseCard;
    }
}
