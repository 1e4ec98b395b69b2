package me.brivira.sendeeapp.adapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import me.brivira.sendeeapp.adapter.viewholder.CardsSettingsFooterButtonHolder;
import me.brivira.sendeeapp.adapter.viewholder.CardsSettingsHeaderHolder;
import me.brivira.sendeeapp.adapter.viewholder.CardsSettingsHolder;
import me.brivira.sendeeapp.adapter.viewholder.CardsSettingsSpaceHolder;
import me.brivira.sendeeapp.tolib.BaseRecyclerViewAdapter;

/**
 * Builds the card settings list from four row kinds: settings, header, footer button and spacer.
 * Each case returns directly, so cases cannot fall through, and unknown view types go to the base
 * adapter.
 */
public class CardsSettingsAdapter extends BaseRecyclerViewAdapter {
    public CardsSettingsAdapter() {
        super();
    }

    public CardsSettingsAdapter(List items) {
        super(items);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 54: {
                return new CardsSettingsHolder(parent);
            }
            case 74: {
                return new CardsSettingsHeaderHolder(parent);
            }
            case 84: {
                return new CardsSettingsFooterButtonHolder(parent);
            }
            case 94: {
                return new CardsSettingsSpaceHolder(parent);
            }
            default: {
                return super.onCreateViewHolder(parent, viewType);
            }
        }
    }
}
