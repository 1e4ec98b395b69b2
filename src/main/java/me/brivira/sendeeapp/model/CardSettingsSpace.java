/*
 * Stateless spacer row; its only content is its view type.
 */
package me.brivira.sendeeapp.model;

public class CardSettingsSpace implements ListItem {

    @Override
    public int getType() {
        return CARD_SETTINGS_SPACE;
    }
}
