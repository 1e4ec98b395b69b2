/*
 * Immutable pair of a card item and an int position; both are set once in the constructor with no
 * null or range check, and only read afterwards.
 */
package me.brivira.sendeeapp.model.events;

import me.brivira.sendeeapp.model.CardItem;

public class SelectCardItemTypeEvent {
    private CardItem cardItem;
    private int adapterPosition;

    public SelectCardItemTypeEvent(CardItem cardItem, int adapterPosition) {
        this.cardItem = cardItem;
        this.adapterPosition = adapterPosition;
    }

    public CardItem getCardItem() {
        return cardItem;
    }

    public int getAdapterPosition() {
        return adapterPosition;
    }
}
