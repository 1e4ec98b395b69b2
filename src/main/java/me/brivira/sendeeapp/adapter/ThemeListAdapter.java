package me.brivira.sendeeapp.adapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import me.brivira.sendeeapp.adapter.viewholder.ThemeHolder;
import me.brivira.sendeeapp.model.ListItem;
import me.brivira.sendeeapp.tolib.BaseRecyclerViewAdapter;

/**
 * View type THEME creates a theme row here, while ThemeSelectorAdapter maps the same type to a
 * selector row. Other types go to the base adapter.
 */
public class ThemeListAdapter extends BaseRecyclerViewAdapter {
    public ThemeListAdapter() {
        super();
    }

    public ThemeListAdapter(List items) {
        super(items);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case ListItem.THEME: {
                holder = new ThemeHolder(parent);
                break;
            }
            default: {
                holder = super.onCreateViewHolder(parent, viewType);
            }
        }
        return holder;
    }
}
