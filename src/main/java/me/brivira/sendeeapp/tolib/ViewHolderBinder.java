package me.brivira.sendeeapp.tolib;

/**
 * Lets a view holder be bound to a data item.
 */
public interface ViewHolderBinder {
    void bind(Object object);
}
