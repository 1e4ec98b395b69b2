/*
 * Row kind codes returned by getType from the list item classes. All nine values are distinct, so
 * each code identifies exactly one kind.
 */
package me.brivira.sendeeapp.model;

import me.brivira.sendeeapp.tolib.BaseListItem;

public interface ListItem extends BaseListItem {

    int THEME = 104;
    int IMAGE = 114;
    int HELP = 124;
    int CARD = 64;
    int CARD_ITEM = 54;
    int MY_CARD_ITEM = 134;
    int CARD_SETTINGS_HEADER = 74;
    int CARD_SETTINGS_FOOTER_BUTTON = 84;
    int CARD_SETTINGS_SPACE = 94;

}
