/*
 * Builds the rows of a card settings list, where card items, a header, a footer button and spacing
 * rows each get their own holder. Every other view type goes to the base adapter.
 */
package me.brivira.sendeeapp.adapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import me.brivira.sendeeapp.adapter.viewholder.CardsSettingsFooterButtonHolder;
import me.brivira.sendeeapp.adapter.viewholder.CardsSettingsHeaderHolder;
import me.brivira.sendeeapp.adapter.viewholder.CardsSettingsHolder;
import me.brivira.sendeeapp.adapter.viewholder.CardsSettingsSpaceHolder;
import me.brivira.sendeeapp.model.ListItem;
import me.brivira.sendeeapp.tolib.BaseRecyclerViewAdapter;

public class CardsSettingsAdapter extends BaseRecyclerViewAdapter {
    public CardsSettingsAdapter() {
        super();
    }

    public CardsSettingsAdapter(List items) {
        super(items);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each case returns directly, so adding a row kind means adding one more returning case.
        // Removing a case sends that type to the base adapter instead.
        switch (viewType) {
            case ListItem.CARD_ITEM: {
                return new CardsSettingsHolder(parent);
            }
            case ListItem.CARD_SETTINGS_HEADER: {
                return new CardsSettingsHeaderHolder(parent);
            }
            case ListItem.CARD_SETTINGS_FOOTER_BUTTON: {
                return new CardsSettingsFooterButtonHolder(parent);
            }
            case ListItem.CARD_SETTINGS_SPACE: {
                return new CardsSettingsSpaceHolder(parent);
            }
            default: {
                return super.onCreateViewHolder(parent, viewType);
            }
        }
    }
}
