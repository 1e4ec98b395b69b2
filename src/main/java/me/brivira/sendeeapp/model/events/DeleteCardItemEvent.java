/*
 * Carries the card item to delete in a public, mutable field.
 */
package me.brivira.sendeeapp.model.events;

import me.brivira.sendeeapp.model.CardItem;

public class DeleteCardItemEvent {
    public CardItem cardItem;

    public DeleteCardItemEvent(CardItem cardItem) {
        this.cardItem = cardItem;
    }
}
