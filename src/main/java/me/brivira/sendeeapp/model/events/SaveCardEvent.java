/*
 * Carries the card to save in a public, mutable field.
 */
package me.brivira.sendeeapp.model.events;

import me.brivira.sendeeapp.model.Card;

public class SaveCardEvent {
    public Card card;

    public SaveCardEvent(Card card) {
        this.card = card;
    }
}
