package me.brivira.sendeeapp.adapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import me.brivira.sendeeapp.adapter.viewholder.CardFieldAndValueHolder;
import me.brivira.sendeeapp.adapter.viewholder.MyCardFieldAndValueHolder;
import me.brivira.sendeeapp.tolib.BaseRecyclerViewAdapter;

/**
 * Creates card field rows for view types 54 and 134. Any other view type is left to the base
 * adapter, so a new row kind needs its own case here.
 */
public class CardListAdapter extends BaseRecyclerViewAdapter {
    public CardListAdapter() {
        super();
    }

    public CardListAdapter(List items) {
        super(items);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case 54: {
                holder = new CardFieldAndValueHolder(parent);
                break;
            }
            case 134: {
                holder = new MyCardFieldAndValueHolder(parent);
                break;
            }
            default: {
                holder = super.onCreateViewHolder(parent, viewType);
            }
        }
        return holder;
    }
}
