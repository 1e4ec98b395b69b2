/*
 * Section header row for one main field type. Its title is that type's name resource, and getType
 * marks it as a settings header.
 */
package me.brivira.sendeeapp.model;

public class CardSettingsHeader implements ListItem {

    private CardFieldMainType cardFieldMainType;

    public CardSettingsHeader(CardFieldMainType cardFieldMainType) {
        this.cardFieldMainType = cardFieldMainType;
    }

    public CardFieldMainType getCardFieldMainType() {
        return cardFieldMainType;
    }

    /**
     * A null type passed to the constructor only fails here, with a NullPointerException.
     */
    public int getName() {
        return cardFieldMainType.getNameResId();
    }

    @Override
    public int getType() {
        return CARD_SETTINGS_HEADER;
    }
}
