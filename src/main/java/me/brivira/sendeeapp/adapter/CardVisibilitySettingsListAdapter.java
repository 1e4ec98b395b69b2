package me.brivira.sendeeapp.adapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import me.brivira.sendeeapp.adapter.viewholder.CardItemVisibilitySettingsHolder;
import me.brivira.sendeeapp.model.ListItem;
import me.brivira.sendeeapp.tolib.BaseRecyclerViewAdapter;

/**
 * Only view type CARD_ITEM gets a visibility settings row here. The same type maps to a different
 * holder in the other adapters, so view types only mean something within one adapter.
 */
public class CardVisibilitySettingsListAdapter extends BaseRecyclerViewAdapter {
    public CardVisibilitySettingsListAdapter() {
        super();
    }

    public CardVisibilitySettingsListAdapter(List items) {
        super(items);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case ListItem.CARD_ITEM: {
                holder = new CardItemVisibilitySettingsHolder(parent);
                break;
            }
            default: {
                holder = super.onCreateViewHolder(parent, viewType);
            }
        }
        return holder;
    }
}
