package me.brivira.sendeeapp.adapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import me.brivira.sendeeapp.adapter.viewholder.ThemeHolder;
import me.brivira.sendeeapp.tolib.BaseRecyclerViewAdapter;

/**
 * View type 104 creates a theme row here, while ThemeSelectorAdapter maps the same number to a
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
            case 104: {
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
