/*
 * Creates help rows for view type HELP and leaves any other view type to the base adapter.
 */
package me.brivira.sendeeapp.adapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import me.brivira.sendeeapp.adapter.viewholder.HelpHolder;
import me.brivira.sendeeapp.model.ListItem;
import me.brivira.sendeeapp.tolib.BaseRecyclerViewAdapter;

public class HelpAdapter extends BaseRecyclerViewAdapter {
    public HelpAdapter() {
        super();
    }

    public HelpAdapter(List items) {
        super(items);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case ListItem.HELP: {
                // The holder gets this adapter as well as the parent, so the row can reach the
                // adapter that created it.
                holder = new HelpHolder(parent, this);
                break;
            }
            default: {
                holder = super.onCreateViewHolder(parent, viewType);
            }
        }
        return holder;
    }
}
