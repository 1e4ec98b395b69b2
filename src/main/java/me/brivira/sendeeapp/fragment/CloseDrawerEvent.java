/*
 * Empty marker type posted on the EventBus when the drawer is closed.
 */
package me.brivira.sendeeapp.fragment;

class CloseDrawerEvent {
}
