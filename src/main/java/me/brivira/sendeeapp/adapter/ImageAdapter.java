package me.brivira.sendeeapp.adapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import me.brivira.sendeeapp.adapter.viewholder.ImageHolder;
import me.brivira.sendeeapp.model.ListItem;
import me.brivira.sendeeapp.tolib.BaseRecyclerViewAdapter;

/**
 * Adapter with a single row type: view type IMAGE becomes an image row, and anything else is created
 * by the base adapter that receives the item list.
 */
public class ImageAdapter extends BaseRecyclerViewAdapter {
    public ImageAdapter() {
        super();
    }

    public ImageAdapter(List items) {
        super(items);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case ListItem.IMAGE: {
                holder = new ImageHolder(parent);
                break;
            }
            default: {
                holder = super.onCreateViewHolder(parent, viewType);
            }
        }
        return holder;
    }
}
