/*
 * Immutable carrier of the category to delete; the single field is set once in the constructor and
 * only read afterwards.
 */
package me.brivira.sendeeapp.model.events;

import me.brivira.sendeeapp.model.CardFieldMainType;

public class DeleteCategoryEvent {
    private CardFieldMainType categoryToDelete;

    public DeleteCategoryEvent(CardFieldMainType categoryToDelete) {
        this.categoryToDelete = categoryToDelete;
    }

    public CardFieldMainType getCategoryToDelete() {
        return categoryToDelete;
    }
}
