package me.brivira.sendeeapp.tolib;

//Base list item interface used in recyclerview adapter for various viewholders.

public interface BaseListItem {
    int getType();
}
