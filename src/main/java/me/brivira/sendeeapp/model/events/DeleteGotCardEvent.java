/*
 * Carries the received card to delete in a public, mutable field.
 */
package me.brivira.sendeeapp.model.events;

import me.brivira.sendeeapp.model.Card;

public class DeleteGotCardEvent {
    public Card card;

    public DeleteGotCardEvent(Card card) {
        this.card = card;
    }
}
