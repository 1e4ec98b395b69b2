package me.brivira.sendeeapp.adapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import me.brivira.sendeeapp.adapter.viewholder.CardFieldAndValueHolder;
import me.brivira.sendeeapp.adapter.viewholder.MyCardFieldAndValueHolder;
import me.brivira.sendeeapp.model.ListItem;
import me.brivira.sendeeapp.tolib.BaseRecyclerViewAdapter;

/**
 * Creates card field rows for view types CARD_ITEM and MY_CARD_ITEM. Any other view type is left to the base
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
            case ListItem.CARD_ITEM: {
                holder = new CardFieldAndValueHolder(parent);
                break;
            }
            case ListItem.MY_CARD_ITEM: {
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
