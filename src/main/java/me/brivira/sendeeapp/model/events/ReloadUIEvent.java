/*
 * Has no fields, so its type alone is the whole message.
 */
package me.brivira.sendeeapp.model.events;

public class ReloadUIEvent {
}
