/*
 * List row that reports the footer-button view type and remembers the main field type it was built
 * for.
 */
package me.brivira.sendeeapp.model;

public class CardSettingsFooterButton implements ListItem {

    private CardFieldMainType cardFieldMainType;

    public CardSettingsFooterButton(CardFieldMainType cardFieldMainType) {
        this.cardFieldMainType = cardFieldMainType;
    }

    public CardFieldMainType getCardFieldMainType() {
        return cardFieldMainType;
    }

    @Override
    public int getType() {
        return CARD_SETTINGS_FOOTER_BUTTON;
    }
}
