/*
 * Carries the sent card to delete in a public, mutable field.
 */
package me.brivira.sendeeapp.model.events;

import me.brivira.sendeeapp.model.Card;

public class DeleteSentCardEvent {
    public Card card;

    public DeleteSentCardEvent(Card card) {
        this.card = card;
    }
}
