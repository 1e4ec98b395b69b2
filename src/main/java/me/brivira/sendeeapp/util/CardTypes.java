/*
 * Three named card types, with no fields or methods.
 */
package me.brivira.sendeeapp.util;

public enum CardTypes {
    TypeA,
    TypeB,
    TypeC
}
