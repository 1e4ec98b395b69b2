/*
 * Three constants with no data; their declaration order fixes their ordinals at 0, 1 and 2.
 */
package me.brivira.sendeeapp.model.events;

public enum TutorialEvent {
    ONE,
    TWO,
    THREE
}
