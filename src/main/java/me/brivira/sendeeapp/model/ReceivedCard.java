/*
 * Stores a card another user sent as a Realm object keyed by cardId, with its field entries held
 * in a RealmList of CardItem. Gson fills every field from the annotated JSON keys, and the getters
 * and setters expose each field directly. The saved and saveChecked flags are persisted alongside
 * the card data. In a list the card always reports the CARD row kind.
 */
package me.brivira.sendeeapp.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

@RealmClass
public class ReceivedCard extends RealmObject implements ListItem {

    /**
     * Realm primary key, so each stored card must have a distinct id; two cards with the same id
     * cannot be kept side by side.
     */
    @SerializedName("cardId")
    @PrimaryKey
    private long cardId;
    /**
     * Gson fills this list from the "cardDataItem" array. Being a RealmList, the entries are
     * stored with this card.
     */
    @SerializedName("cardDataItem")
    private RealmList<CardItem> items;
    @SerializedName("cardName")
    private String cardName;
    @SerializedName("title")
    private String title;
    @SerializedName("comment")
    private String comment;
    @SerializedName("userName")
    private String userName;
    @SerializedName("image")
    private String image;
    /**
     * saved and saveChecked are stored and serialized independently; nothing in this class keeps
     * one in step with the other.
     */
    @SerializedName("saved")
    private boolean saved;
    @SerializedName(value = "saveChecked")
    private boolean saveChecked;

    public long getCardId() {
        return cardId;
    }

    public void setCardId(long cardId) {
        this.cardId = cardId;
    }

    public String getCardName() {
        return cardName;
    }

    public void setCardName(String cardName) {
        this.cardName = cardName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public RealmList<CardItem> getItems() {
        return items;
    }

    public void setItems(RealmList<CardItem> items) {
        this.items = items;
    }

    public boolean isSaved() {
        return saved;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    public boolean isSaveChecked() {
        return saveChecked;
    }

    public void setSaveChecked(boolean saveChecked) {
        this.saveChecked = saveChecked;
    }

    /**
     * Every received card uses the CARD row kind, whatever its contents.
     */
    @Override
    public int getType() {
        return ListItem.CARD;
    }
}
