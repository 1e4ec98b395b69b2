/*
 * Stores one field of a user's card data, such as an address or phone entry, as a Realm object
 * that Gson maps from JSON keys. The A, B and C flags record in which of three cards the entry is
 * used, and the CardTypes helpers compare them. Fields marked Ignore hold only screen state.
 * createJSON turns the item back into JSON, sending a combined value string built by
 * getCombinedValues. getType picks the list row kind from ownCard.
 */
package me.brivira.sendeeapp.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.RealmClass;

import me.brivira.sendeeapp.util.CardTypes;

import org.json.JSONException;
import org.json.JSONObject;

@RealmClass
public class CardItem extends RealmObject implements ListItem {

    @SerializedName("cardDataId")
    private long cardDataId;
    @SerializedName("dataType")
    private int dataType;
    /**
     * A, B and C flag membership in the first, second and third card. existInOneOfTheCard ORs all
     * three, and the CardTypes checks below compare them pairwise.
     */
    @SerializedName("A")
    private boolean A;
    @SerializedName("B")
    private boolean B;
    @SerializedName("C")
    private boolean C;
    /**
     * Gson uses the annotated key, not the Java name, so the JSON key "parameter" fills fieldName.
     * Renaming the field leaves the wire format unchanged.
     */
    @SerializedName("parameter")
    private String fieldName;
    @SerializedName("value")
    private String value;
    @SerializedName("value2")
    private String value2;
    @SerializedName("value3")
    private String value3;
    @SerializedName("value4")
    private String value4;
    @SerializedName("value5")
    private String value5;
    @SerializedName("deletable")
    private boolean deletable;
    @SerializedName("isQSP")
    private boolean isQSP;
    /**
     * Realm's Ignore keeps these fields out of the stored object, so they carry in-memory state
     * only.
     */
    @Ignore
    private boolean canModifyDataType;

    @Ignore
    private boolean hiddenable;
    @Ignore
    private boolean currentlyHidden;
    @Ignore
    private boolean ownCard;
    @Ignore
    private boolean isNotifyUserAboutDuplication;
    /**
     * Sent and read under the key "visible". Both constructors default it to true.
     */
    @SerializedName("visible")
    private boolean visibleByDefault;

    public CardItem() {
        this.visibleByDefault = true;
        this.deletable = true;
        this.isQSP = false;
        this.hiddenable = false;
        this.currentlyHidden = false;
        this.ownCard = false;
        this.isNotifyUserAboutDuplication = false;

        // Derived after visibleByDefault is set. With the default of true, currentlyHidden ends up
        // false, so a new item starts shown.
        this.currentlyHidden = !this.visibleByDefault;

    }

    /**
     * Unlike the no-argument constructor, this one does not derive currentlyHidden from
     * visibleByDefault; it simply stays false. fieldName and value2 to value5 are left null.
     */
    public CardItem(long cardDataId, int dataType, String value) {
        this.visibleByDefault = true;
        this.deletable = true;
        this.isQSP = false;
        this.hiddenable = false;
        this.currentlyHidden = false;
        this.ownCard = false;
        this.isNotifyUserAboutDuplication = false;

        this.cardDataId = cardDataId;
        this.dataType = dataType;
        this.value = value;
    }

    public boolean isDeletable() {
        return this.deletable;
    }

    public int getDataType() {
        return dataType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getValue() {
        return value;
    }

    public boolean isVisibleByDefault() {
        return visibleByDefault;
    }

    public boolean isHiddenable() {
        return hiddenable;
    }

    public boolean isCurrentlyHidden() {
        return currentlyHidden;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setVisibleByDefault(boolean visibleByDefault) {
        this.visibleByDefault = visibleByDefault;
    }

    public void setHiddenable(boolean hiddenable) {
        this.hiddenable = hiddenable;
    }

    public void setCurrentlyHidden(boolean currentlyHidden) {
        this.currentlyHidden = currentlyHidden;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public long getCardDataId() {
        return cardDataId;
    }

    public void setCardDataId(long cardDataId) {
        this.cardDataId = cardDataId;
    }

    public boolean existInCardA() {
        return A;
    }

    public boolean existInCardB() {
        return B;
    }

    public boolean existInCardC() {
        return C;
    }

    public boolean existInOneOfTheCard() {
        return A || B || C;
    }

    public void setExistInCardA(boolean inCardA) {
        this.A = inCardA;
    }

    public void setExistInCardB(boolean inCardB) {
        this.B = inCardB;
    }

    public void setExistInCardC(boolean inCardC) {
        this.C = inCardC;
    }

    public boolean canModifyDataType() {
        return canModifyDataType;
    }

    public void setCanModifyDataType(boolean canModifyDataType) {
        this.canModifyDataType = canModifyDataType;
    }

    public String getValue2() {
        return value2;
    }

    public void setValue2(String value2) {
        this.value2 = value2;
    }

    public String getValue3() {
        return value3;
    }

    public void setValue3(String value3) {
        this.value3 = value3;
    }

    public String getValue4() {
        return value4;
    }

    public void setValue4(String value4) {
        this.value4 = value4;
    }

    public String getValue5() {
        return value5;
    }

    public void setValue5(String value5) {
        this.value5 = value5;
    }

    /**
     * The "value" key carries getCombinedValues rather than the raw value, while value2 to value5
     * are also sent under their own keys. With org.json, putting a null value removes the key, so
     * null strings are left out. A JSONException is printed, and the partly filled object is still
     * returned.
     */
    public JSONObject createJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("cardDataId", this.cardDataId);
            json.put("dataType", this.dataType);
            json.put("A", this.A);
            json.put("B", this.B);
            json.put("C", this.C);
            json.put("parameter", this.fieldName);
            json.put("value", getCombinedValues());
            json.put("value2", this.value2);
            json.put("value3", this.value3);
            json.put("value4", this.value4);
            json.put("value5", this.value5);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    @Override
    public int getType() {
        // ownCard true gives MY_CARD_ITEM; otherwise CARD_ITEM.
        return (ownCard ? ListItem.MY_CARD_ITEM : ListItem.CARD_ITEM);
    }

    // Address and phone values are joined with "%%" separators; only separators yields an empty string
    public String getCombinedValues() {
        // For an unknown dataType, or one whose main type is neither address nor phone numbers,
        // the raw value is returned unchanged.
        String combinedValues = value;

        if (CardFieldMainType.get(this.dataType) != null) {

            if (CardFieldMainType.ADDRESS.equals(CardFieldMainType.get(this.dataType).getCardFieldMainType())
                    || CardFieldMainType.PHONE_NUMBERS.equals(CardFieldMainType.get(this.dataType).getCardFieldMainType())) {

                // Both address and phone always get a value2 slot, which is empty when value2 is
                // null or blank.
                if (this.value2 != null && !this.value2.isEmpty()) {
                    combinedValues += "%%" + this.value2;
                } else {
                    combinedValues += "%%";
                }

                // For phone numbers, a missing value3 adds nothing, so value "a" with no extras
                // becomes "a%%". An address always gets all four slots: value "X", value3 "Y" and
                // the rest empty gives "X%%%%Y%%%%".
                if (this.value3 != null && !this.value3.isEmpty()) {
                    combinedValues += "%%" + this.value3;
                } else if (CardFieldMainType.ADDRESS.equals(CardFieldMainType.get(this.dataType).getCardFieldMainType())) {
                    combinedValues += "%%";
                }

                if (CardFieldMainType.ADDRESS.equals(CardFieldMainType.get(this.dataType).getCardFieldMainType())) {
                    if (this.value4 != null && !this.value4.isEmpty()) {
                        combinedValues += "%%" + this.value4;
                    } else {
                        combinedValues += "%%";
                    }

                    if (this.value5 != null && !this.value5.isEmpty()) {
                        combinedValues += "%%" + this.value5;
                    } else {
                        combinedValues += "%%";
                    }
                }

                // Any character other than '%' clears the flag. An address with every part empty,
                // "%%%%%%%%", therefore collapses to the empty string.
                boolean consistOfSeparatorsOnly = true;
                for (int i = 0; i < combinedValues.length(); i++) {

                    if (combinedValues.charAt(i) != '%') {
                        consistOfSeparatorsOnly = false;
                    }

                }

                combinedValues = consistOfSeparatorsOnly ? "" : combinedValues;
            }
        }
        return combinedValues;
    }

    /**
     * Tells whether the item is used in any card other than the given one; for TypeA that is B or
     * C. Membership in the given card itself is not checked. A null cardType throws
     * NullPointerException from the switch.
     */
    public boolean existInOneOfTheCardExcept(CardTypes cardType) {
        boolean result = false;

        switch (cardType) {
            case TypeA: {
                result = B || C;
                break;
            }
            case TypeB: {
                result = A || C;
                break;
            }
            case TypeC: {
                result = A || B;
                break;
            }
            default: {
                result = false;
            }
        }

        return result;
    }

    /**
     * True when the given card's flag is set together with at least one other flag. For TypeB, A
     * and B both set gives true. A and C set with B unset gives false, since both pairs require B.
     */
    public boolean hasDuplicateSelection(CardTypes cardType) {
        boolean result = false;

        switch (cardType) {
            case TypeA: {
                result = (A && B) || (A && C);
                break;
            }
            case TypeB: {
                result = (A && B) || (B && C);
                break;
            }
            case TypeC: {
                result = (A && C) || (B && C);
                break;
            }
            default: {
                result = false;
            }
        }

        return result;
    }

    public boolean isOwnCard() {
        return ownCard;
    }

    public void setOwnCard(boolean ownCard) {
        this.ownCard = ownCard;
    }

    public boolean isNotifyUserAboutDuplication() {
        return isNotifyUserAboutDuplication;
    }

    public void setNotifyUserAboutDuplication(boolean notifyUserAboutDuplication) {
        isNotifyUserAboutDuplication = notifyUserAboutDuplication;
    }

    public boolean isQSP() {
        return isQSP;
    }

    public void setQSP(boolean QSP) {
        isQSP = QSP;
    }
}
