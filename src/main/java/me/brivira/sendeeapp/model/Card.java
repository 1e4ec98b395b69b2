/*
 * Card is a stored contact card: a Realm object whose fields Gson fills from the JSON keys named
 * in @SerializedName, holding flags, image references, a date string and a list of CardItem
 * entries. Every public getter and setter goes through the realmGet$/realmSet$ accessors of the
 * Realm proxy interface, so a managed RealmObjectProxy subclass can serve the values instead of
 * the plain fields. The name, email and phone helpers scan the item list, resolving each item's
 * data type through CardFieldMainType.get and matching its main and sub types. The visibility
 * helpers read and flip a per-item flag, and the date helper turns the stored UTC text into local
 * display text.
 */
package me.brivira.sendeeapp.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.internal.RealmObjectProxy;
import io.realm.me_brivira_sendeeapp_model_CardRealmProxyInterface;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;

@RealmClass
public class Card extends RealmObject implements ListItem, me_brivira_sendeeapp_model_CardRealmProxyInterface {

    @Ignore
    private boolean existsInContacts;

    /**
     * The JSON key "myCardSended" maps to sent, which isSent and setSent read and write.
     */
    @SerializedName("myCardSended")
    private boolean sent;

    @SerializedName("cardReceived")
    private boolean received;

    @SerializedName("ownCard")
    private boolean ownCard;

    @SerializedName("saved")
    private boolean saved;

    @SerializedName("comment")
    private String comment;

    @SerializedName("userId")
    private long userId;

    /**
     * Kept as text in the "yyyy-MM-dd HH:mm:ss" UTC form that getFormattedDate parses; setDate
     * stores any string without checking its form.
     */
    @SerializedName("dateCreated")
    private String dateCreated;

    /**
     * This is the primary key, so a Realm holds at most one card per cardId; the constructors that
     * take no cardId leave it at 0.
     */
    @SerializedName("cardId")
    @PrimaryKey
    private long cardId;

    @SerializedName("type")
    private String type;

    @SerializedName("cardName")
    private String cardName;

    /**
     * Filled from the JSON key "cardDataItem"; setItems copies the card's ownCard flag onto each
     * entry before storing the list.
     */
    @SerializedName("cardDataItem")
    private RealmList<CardItem> items;

    @SerializedName("email")
    private String email;

    @SerializedName("saveChecked")
    private boolean saveChecked;

    @SerializedName("letter")
    private String letter;

    @SerializedName("name")
    private String name;

    /**
     * Filled from the JSON key "title", not "job".
     */
    @SerializedName("title")
    private String job;

    @SerializedName("image200")
    private String image200;

    @SerializedName("image500")
    private String image500;

    @SerializedName("imageOriginal")
    private String imageOriginal;

    @SerializedName("firstName")
    private String firstName;

    @SerializedName("secondName")
    private String secondName;

    private String base64Image;

    /**
     * Realm builds instances through this no-argument constructor; the context injection runs only
     * when this instance is a RealmObjectProxy.
     */
    public Card(){
        if(this instanceof RealmObjectProxy){
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Each constructor injects the proxy context first, so the realmSet$ calls that follow already
     * run with it in place.
     */
    public Card(long userId, String cardName){
        if(this instanceof RealmObjectProxy){
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$userId(userId);
        realmSet$cardName(cardName);
    }

    /**
     * The ownCard value set here does not reach existing items; it only affects items passed to
     * setItems afterwards.
     */
    public Card(long userId, String cardName, boolean ownCard){
        if(this instanceof RealmObjectProxy){
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$userId(userId);
        realmSet$cardName(cardName);
        realmSet$ownCard(ownCard);
    }

    public Card(long cardId, long userId, String cardName){
        if(this instanceof RealmObjectProxy){
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$cardId(cardId);
        realmSet$userId(userId);
        realmSet$cardName(cardName);
    }

    /**
     * Returns the primary key cardId; the class offers getId and setCardId as that pair.
     */
    public long getId() {
        return realmGet$cardId();
    }

    public void setCardId(long cardId) {
        realmSet$cardId(cardId);
    }

    public String getCardName() {
        return realmGet$cardName();
    }

    public RealmList<CardItem> getItems() {
        return realmGet$items();
    }

    public void setCardName(String cardName) {
        realmSet$cardName(cardName);
    }

    /**
     * Call order matters: each item takes the card's ownCard value at the moment of this call, and
     * a later setOwnCard does not update them. A null list is stored as is.
     */
    public void setItems(RealmList<CardItem> items) {
        if(items != null){
            for(CardItem cardItem : items){
                cardItem.setOwnCard(realmGet$ownCard());
            }
        }

        realmSet$items(items);
    }

    public String getName() {
        return realmGet$name();
    }

    public void setName(String name) {
        realmSet$name(name);
    }

    public String getJob() {
        return realmGet$job();
    }

    public void setJob(String job) {
        realmSet$job(job);
    }

    public String getImage200() {
        return realmGet$image200();
    }

    public void setImage200(String image200) {
        realmSet$image200(image200);
    }

    public String getImage500() {
        return realmGet$image500();
    }

    public void setImage500(String image500) {
        realmSet$image500(image500);
    }

    public String getImageOriginal() {
        return realmGet$imageOriginal();
    }

    public void setImageOriginal(String imageOriginal) {
        realmSet$imageOriginal(imageOriginal);
    }

    public void setUserId(long userId) {
        realmSet$userId(userId);
    }

    public void setSent(boolean sent) {
        realmSet$sent(sent);
    }

    public void setReceived(boolean received) {
        realmSet$received(received);
    }

    public void setSaved(boolean saved) {
        realmSet$saved(saved);
    }

    public void setComment(String comment) {
        realmSet$comment(comment);
    }

    public void setExistingInContacts(boolean existsInContacts) {
        this.existsInContacts = existsInContacts;
    }

    public String getFirstName() {
        return realmGet$firstName();
    }

    public void setFirstName(String firstName) {
        realmSet$firstName(firstName);
    }

    public String getSecondName() {
        return realmGet$secondName();
    }

    public void setSecondName(String secondName) {
        realmSet$secondName(secondName);
    }

    public String getBase64Image() {
        return realmGet$base64Image();
    }

    public void setBase64Image(String base64Image) {
        this.realmSet$base64Image(base64Image);
    }

    public long getUserId() {
        return realmGet$userId();
    }

    public boolean isOwnCard() {
        return realmGet$ownCard();
    }

    public boolean isSent() {
        return realmGet$sent();
    }

    public boolean isReceived() {
        return realmGet$received();
    }

    public boolean isSaved() {
        return realmGet$saved();
    }

    /**
     * Returns the raw stored text; getFormattedDate is the converted form.
     */
    public String getDate() {
        return realmGet$dateCreated();
    }

    /**
     * Reads dateCreated as UTC and prints it in the device time zone, so a stored time of 14:30:00
     * shows as 16:30 on a device two hours ahead of UTC.
     */
    public String getFormattedDate() {
        return utcToLocal("yyyy-MM-dd HH:mm:ss", "yyyy.MM.dd. / HH:mm", realmGet$dateCreated());
    }

    /**
     * The first two parameters are patterns, and utcDTStr is the date value
     * itself. If parsing fails, that value is returned unchanged, and a null value gives null.
     */
    private static String utcToLocal(String utcDTFormatStr, String localDTFormatStr, String utcDTStr) {

        if (utcDTStr == null) {
            return null;
        }

        String localDTFormat = localDTFormatStr;

        String result = utcDTStr;

        Locale current = Locale.getDefault();

        // The caller's pattern is used unless the default locale string starts with "en_", which
        // switches to day-first "dd.MM.yyyy / HH:mm"; a bare "en" locale with no country keeps the
        // caller's pattern.
        if(current.toString().startsWith("en_")){
            localDTFormat = "dd.MM.yyyy / HH:mm";
        }

        // New formatters are built on each call, so no SimpleDateFormat instance is shared between
        // threads; the parser is pinned to UTC so the stored text is not read as local time.
        SimpleDateFormat utcFormatter = new SimpleDateFormat(utcDTFormatStr, Locale.getDefault() );
        utcFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Formatting uses the device's current default zone, so the same stored value displays
        // differently after a zone change.
        SimpleDateFormat localFormatter = new SimpleDateFormat(localDTFormat, Locale.getDefault());
        localFormatter.setTimeZone(TimeZone.getDefault());

        try {
            Date utc = utcFormatter.parse(utcDTStr);
            result = localFormatter.format(utc);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return result;
    }

    public void setDate(String date) {
        realmSet$dateCreated(date);
    }

    /**
     * An empty string counts as no comment, the same as null.
     */
    public boolean hasComment() {
        return realmGet$comment() != null && realmGet$comment().length() > 0;
    }

    public String getComment() {
        return realmGet$comment();
    }

    public boolean isExistingInContacts() {
        return existsInContacts;
    }

    public void setOwnCard(boolean ownCard) {
        realmSet$ownCard(ownCard);
    }

    /**
     * Returns the first item in list order whose data type resolves through CardFieldMainType.get
     * to the given main type; items with an unknown data type are passed over, and a null list or
     * no match gives null.
     */
    public CardItem getFirstItem(CardFieldMainType cardFieldMainType){
        RealmList<CardItem> items = getItems();

        if(items != null){
            for(CardItem cardItem : items){
                if(CardFieldMainType.get(cardItem.getDataType()) != null && CardFieldMainType.get(cardItem.getDataType()).getCardFieldMainType().equals(cardFieldMainType)){
                    return cardItem;
                }
            }
        }

        return null;
    }

    /**
     * Tries name groups 1, 2 and 3 in that order and returns the first that yields any part, so a
     * card with names in both group 1 and group 2 shows only group 1.
     */
    public String getFullName(){
        String name = getName(CardFieldMainType.NAME_GROUP_1, " ");
        if(name != null){
            return name;
        }

        name = getName(CardFieldMainType.NAME_GROUP_2, " ");
        if(name != null){
            return name;
        }

        name = getName(CardFieldMainType.NAME_GROUP_3, " ");
        if(name != null){
            return name;
        }

        return null;
    }

    /**
     * Collects the first-name and second-name values of items in the given main-type group, then
     * joins them; items of other groups, unknown types, and null or empty values are ignored.
     */
    public String getName(CardFieldMainType group, String separator){
        String firstName = null;
        String secondName = null;

        if(getItems() == null){
            return null;
        }

        for(CardItem cardItem: getItems()){
            // data types 15, 16 and 17 are skipped
            if(cardItem.getDataType() == 15 || cardItem.getDataType() == 16 || cardItem.getDataType() == 17){
                continue;
            }

            if(CardFieldMainType.get(cardItem.getDataType()) == null){
                continue;
            }

            CardFieldMainType cardFieldMainType = CardFieldMainType.get(cardItem.getDataType()).getCardFieldMainType();
            CardFieldSubType cardFieldSubType = CardFieldMainType.get(cardItem.getDataType()).getCardFieldSubType();

            // When several items of the group match the same part, the last one in list order
            // wins.
            if(cardFieldMainType.equals(group)){
                if((cardFieldSubType.equals(CardFieldSubType.FIRST_NAME_GROUP_1) || cardFieldSubType.equals(CardFieldSubType.FIRST_NAME_GROUP_2) || cardFieldSubType.equals(CardFieldSubType.FIRST_NAME_GROUP_3)) && cardItem.getValue() != null && cardItem.getValue().length() > 0){
                    firstName = cardItem.getValue();
                }

                if((cardFieldSubType.equals(CardFieldSubType.SECOND_NAME_GROUP_1) || cardFieldSubType.equals(CardFieldSubType.SECOND_NAME_GROUP_2) || cardFieldSubType.equals(CardFieldSubType.SECOND_NAME_GROUP_3)) && cardItem.getValue() != null && cardItem.getValue().length() > 0){
                    secondName = cardItem.getValue();
                }
            }
        }

        // Null only when both parts are missing; otherwise first "X" and second "Y" with separator
        // " " give "X Y", and only "Y" gives "Y" with no leading separator.
        if(firstName == null && secondName == null){
            return null;
        }

        String name = "";

        if(firstName != null){
            name += firstName;
        }

        if(secondName != null){
            if(name.length() > 0){
                name += separator + secondName;
            } else {
                name += secondName;
            }
        }

        return name;
    }

    /**
     * Uses the same group order as getFullName but returns the parts unjoined; a group counts as
     * found when either part is non-null. Group 3's array is returned whatever it holds, so
     * callers can receive all three slots null.
     */
    public String[] getSeparatedName(){
        String[] name = getSeparatedName(CardFieldMainType.NAME_GROUP_1, " ", false);
        if(name[0] != null || name[1] != null){
            return name;
        }

        name = getSeparatedName(CardFieldMainType.NAME_GROUP_2, " ", false);
        if(name[0] != null || name[1] != null){
            return name;
        }

        name = getSeparatedName(CardFieldMainType.NAME_GROUP_3, " ", false);
        if(name != null){
            return name;
        }

        return null;
    }

    /**
     * Applies the same item filtering and last-match rule as getName, but returns the three-slot
     * array {firstName, secondName, null} without joining; it expects a non-null item list.
     */
    public String[] getSeparatedName(CardFieldMainType group, String separator, boolean firstKey){
        String firstName = null;
        String secondName = null;

        for(CardItem cardItem: getItems()){
            // data types 15, 16 and 17 are skipped
            if(cardItem.getDataType() == 15 || cardItem.getDataType() == 16 || cardItem.getDataType() == 17){
                continue;
            }

            if(CardFieldMainType.get(cardItem.getDataType()) == null){
                continue;
            }

            CardFieldMainType cardFieldMainType = CardFieldMainType.get(cardItem.getDataType()).getCardFieldMainType();
            CardFieldSubType cardFieldSubType = CardFieldMainType.get(cardItem.getDataType()).getCardFieldSubType();

            if(cardFieldMainType.equals(group)){
                if((cardFieldSubType.equals(CardFieldSubType.FIRST_NAME_GROUP_1) || cardFieldSubType.equals(CardFieldSubType.FIRST_NAME_GROUP_2) || cardFieldSubType.equals(CardFieldSubType.FIRST_NAME_GROUP_3)) && cardItem.getValue() != null && cardItem.getValue().length() > 0){
                    firstName = cardItem.getValue();
                }

                if((cardFieldSubType.equals(CardFieldSubType.SECOND_NAME_GROUP_1) || cardFieldSubType.equals(CardFieldSubType.SECOND_NAME_GROUP_2) || cardFieldSubType.equals(CardFieldSubType.SECOND_NAME_GROUP_3)) && cardItem.getValue() != null && cardItem.getValue().length() > 0){
                    secondName = cardItem.getValue();
                }
            }
        }

        return new String[]{firstName, secondName, null};
    }

    /**
     * False both when there is no email item and when the first one is hidden.
     */
    public boolean isFirstMailVisible(){
        CardItem firstEmail = getFirstItem(CardFieldMainType.EMAIL);
        if(firstEmail == null){
            return false;
        }

        return firstEmail.isVisibleByDefault();
    }

    public boolean isFirstPhoneVisible(){
        CardItem firstPhone = getFirstItem(CardFieldMainType.PHONE_NUMBERS);
        if(firstPhone == null){
            return false;
        }

        return firstPhone.isVisibleByDefault();
    }

    /**
     * Flips the first email item's visibleByDefault and returns the new value; with no email item
     * nothing changes and false is returned, the same result as a flip to hidden.
     */
    public boolean toggleFirstMailVisible(){
        CardItem firstEmail = getFirstItem(CardFieldMainType.EMAIL);
        if(firstEmail != null){
            boolean visible = !firstEmail.isVisibleByDefault();
            firstEmail.setVisibleByDefault(visible);
            return visible;
        }

        return false;
    }

    /**
     * Works as toggleFirstMailVisible does, for the first phone-number item.
     */
    public boolean toggleFirstPhoneVisible(){
        CardItem firstPhone = getFirstItem(CardFieldMainType.PHONE_NUMBERS);
        if(firstPhone != null){
            boolean visible = !firstPhone.isVisibleByDefault();
            firstPhone.setVisibleByDefault(visible);
            return visible;
        }

        return false;
    }

    /**
     * Returns the value of the first phone-number item in list order, which may itself be null; it
     * repeats getFirstItem's match inline over the raw list.
     */
    public String getFirstPhoneNumber() {
        if(realmGet$items() != null){
            for(CardItem cardItem : (RealmList<CardItem>) realmGet$items()){
                CardFieldType cardFieldType = CardFieldMainType.get(cardItem.getDataType());
                if(cardFieldType != null && cardFieldType.getCardFieldMainType().equals(CardFieldMainType.PHONE_NUMBERS)){
                    return cardItem.getValue();
                }
            }
        }

        return null;
    }

    /**
     * Collects the cardDataId of every item flagged visibleByDefault, in list order; it expects a
     * non-null item list, and a card with all items hidden gives an empty list.
     */
    public List<Long> getVisibleItemsIds() {
        List<Long> visibleItemsIds = new ArrayList<>();

        for(CardItem cardItem: getItems()){
            if(cardItem.isVisibleByDefault()){
                visibleItemsIds.add(cardItem.getCardDataId());
            }
        }

        return visibleItemsIds;
    }

    /**
     * Uses the same filter as getVisibleItemsIds, with the ids placed in an org.json JSONArray
     * instead.
     */
    public JSONArray getVisibleItemsIdsJSON() {
        JSONArray visibleItemsIdsJSON = new JSONArray();

        for(CardItem cardItem: getItems()){
            if(cardItem.isVisibleByDefault()){
                visibleItemsIdsJSON.put(cardItem.getCardDataId());
            }
        }

        return visibleItemsIdsJSON;
    }

    public String getLetter() {
        return realmGet$letter();
    }

    public void setLetter(String letter) {
        realmSet$letter(letter);
    }

    public boolean isSaveChecked() {
        return realmGet$saveChecked();
    }

    public void setSaveChecked(boolean saveChecked) {
        realmSet$saveChecked(saveChecked);
    }

    /**
     * Returns the stored string from the JSON key "type", which is separate from getType below.
     */
    public String getCardType() {
        return realmGet$type();
    }

    public void setType(String type) {
        realmSet$type(type);
    }

    public String getEmail() {
        return realmGet$email();
    }

    public void setEmail(String email) {
        realmSet$email(email);
    }

    /**
     * The ListItem kind for this entry is always the CARD constant, whatever the stored type
     * string holds.
     */
    @Override
    public int getType() {
        return CARD;
    }

    public String getSenderName() {
        return "";
    }

    /**
     * The realmGet$/realmSet$ pairs below are the proxy interface's accessors over the plain
     * fields; apart from existsInContacts, only these touch the fields directly.
     */
    @Override
    public String realmGet$base64Image() {
        return base64Image;
    }

    @Override
    public long realmGet$cardId() {
        return cardId;
    }

    @Override
    public String realmGet$cardName() {
        return cardName;
    }

    @Override
    public String realmGet$comment() {
        return comment;
    }

    @Override
    public String realmGet$dateCreated() {
        return dateCreated;
    }

    @Override
    public String realmGet$email() {
        return email;
    }

    @Override
    public String realmGet$firstName() {
        return firstName;
    }

    @Override
    public String realmGet$image200() {
        return image200;
    }

    @Override
    public String realmGet$image500() {
        return image500;
    }

    @Override
    public String realmGet$imageOriginal() {
        return imageOriginal;
    }

    /**
     * Returns the raw RealmList type the interface declares; getItems narrows it to
     * RealmList<CardItem>.
     */
    @Override
    public RealmList realmGet$items() {
        return items;
    }

    @Override
    public String realmGet$job() {
        return job;
    }

    @Override
    public String realmGet$letter() {
        return letter;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public boolean realmGet$ownCard() {
        return ownCard;
    }

    @Override
    public boolean realmGet$received() {
        return received;
    }

    @Override
    public boolean realmGet$saveChecked() {
        return saveChecked;
    }

    @Override
    public boolean realmGet$saved() {
        return saved;
    }

    @Override
    public String realmGet$secondName() {
        return secondName;
    }

    @Override
    public boolean realmGet$sent() {
        return sent;
    }

    @Override
    public String realmGet$type() {
        return type;
    }

    @Override
    public long realmGet$userId() {
        return userId;
    }

    @Override
    public void realmSet$base64Image(String base64Image) {
        this.base64Image = base64Image;
    }

    @Override
    public void realmSet$cardId(long cardId) {
        this.cardId = cardId;
    }

    @Override
    public void realmSet$cardName(String cardName) {
        this.cardName = cardName;
    }

    @Override
    public void realmSet$comment(String comment) {
        this.comment = comment;
    }

    @Override
    public void realmSet$dateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }

    @Override
    public void realmSet$email(String email) {
        this.email = email;
    }

    @Override
    public void realmSet$firstName(String firstName) {
        this.firstName = firstName;
    }

    @Override
    public void realmSet$image200(String image200) {
        this.image200 = image200;
    }

    @Override
    public void realmSet$image500(String image500) {
        this.image500 = image500;
    }

    @Override
    public void realmSet$imageOriginal(String imageOriginal) {
        this.imageOriginal = imageOriginal;
    }

    /**
     * Takes an untyped RealmList and stores it without touching its entries; setItems is the typed
     * route that also stamps ownCard on each item.
     */
    @Override
    public void realmSet$items(RealmList items) {
        this.items = items;
    }

    @Override
    public void realmSet$job(String job) {
        this.job = job;
    }

    @Override
    public void realmSet$letter(String letter) {
        this.letter = letter;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public void realmSet$ownCard(boolean ownCard) {
        this.ownCard = ownCard;
    }

    @Override
    public void realmSet$received(boolean received) {
        this.received = received;
    }

    @Override
    public void realmSet$saveChecked(boolean saveChecked) {
        this.saveChecked = saveChecked;
    }

    @Override
    public void realmSet$saved(boolean saved) {
        this.saved = saved;
    }

    @Override
    public void realmSet$secondName(String secondName) {
        this.secondName = secondName;
    }

    @Override
    public void realmSet$sent(boolean sent) {
        this.sent = sent;
    }

    @Override
    public void realmSet$type(String type) {
        this.type = type;
    }

    @Override
    public void realmSet$userId(long userId) {
        this.userId = userId;
    }
}
