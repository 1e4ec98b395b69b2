package me.brivira.sendeeapp.adapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import me.brivira.sendeeapp.adapter.viewholder.ThemeSelectorHolder;
import me.brivira.sendeeapp.model.ListItem;
import me.brivira.sendeeapp.tolib.BaseRecyclerViewAdapter;

/**
 * Counterpart of ThemeListAdapter for the same view type THEME, creating selector rows instead.
 * Unknown view types are handled by the base adapter.
 */
public class ThemeSelectorAdapter extends BaseRecyclerViewAdapter {
    public ThemeSelectorAdapter() {
        super();
    }

    public ThemeSelectorAdapter(List items) {
        super(items);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case ListItem.THEME: {
                holder = new ThemeSelectorHolder(parent);
                break;
            }
            default: {
                holder = super.onCreateViewHolder(parent, viewType);
            }
        }
        return holder;
    }
}
