/*
 * Holds a pairing of a main field type and a sub type. Both are set in the constructor, and with
 * no setters they cannot be changed afterwards.
 */
package me.brivira.sendeeapp.model;

public class CardFieldType {

    private CardFieldMainType cardFieldMainType;
    private CardFieldSubType cardFieldSubType;

    public CardFieldType(CardFieldMainType cardFieldMainType, CardFieldSubType cardFieldSubType) {
        this.cardFieldMainType = cardFieldMainType;
        this.cardFieldSubType = cardFieldSubType;
    }

    public CardFieldMainType getCardFieldMainType() {
        return cardFieldMainType;
    }

    public CardFieldSubType getCardFieldSubType() {
        return cardFieldSubType;
    }

}
