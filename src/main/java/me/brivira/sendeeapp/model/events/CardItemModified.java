/*
 * Mutable carrier that bundles a card item, its card type and an int position, so a receiver
 * learns which item changed and where it sits.
 */
package me.brivira.sendeeapp.model.events;

import me.brivira.sendeeapp.model.CardItem;
import me.brivira.sendeeapp.util.CardTypes;

public class CardItemModified {
    private CardItem item;
    private CardTypes cardType;
    private int adapterPosition;

    /**
     * Stores all three values as given, with no null or range check; each setter below replaces
     * one field, so one instance can be refilled and reused.
     */
    public CardItemModified(CardItem item, CardTypes cardType, int adapterPosition) {
        this.item = item;
        this.cardType = cardType;
        this.adapterPosition = adapterPosition;
    }

    public CardItem getItem() {
        return item;
    }

    public void setItem(CardItem item) {
        this.item = item;
    }

    public CardTypes getCardType() {
        return cardType;
    }

    public void setCardType(CardTypes cardType) {
        this.cardType = cardType;
    }

    public int getAdapterPosition() {
        return adapterPosition;
    }

    public void setAdapterPosition(int adapterPosition) {
        this.adapterPosition = adapterPosition;
    }
}
