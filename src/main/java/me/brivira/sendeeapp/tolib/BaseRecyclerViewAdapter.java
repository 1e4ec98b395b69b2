/*
 * Lays out an optional header view, the data items and an optional footer view in one RecyclerView
 * list, converting between adapter positions and data indexes by the header's single slot. Header
 * and footer get plain wrapping holders, items are bound through ViewHolderBinder, and each item's
 * getType serves as its view type.
 */
package me.brivira.sendeeapp.tolib;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecyclerViewAdapter extends RecyclerView.Adapter {

    /**
     * An item whose getType returns one of these values is routed to the header or footer holder.
     */
    public static final int HEADER_VIEW_TYPE = -3;
    public static final int FOOTER_VIEW_TYPE = -4;
    public static final int OTHER_VIEW_TYPE = -2;

    protected List<? extends BaseListItem> data = new ArrayList<>();

    private View mHeaderView;
    private View mFooterView;

    public BaseRecyclerViewAdapter() {
    }

    public BaseRecyclerViewAdapter(List<BaseListItem> data) {
        this.data = data;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case HEADER_VIEW_TYPE:
                return new RecyclerView.ViewHolder(mHeaderView) {
                };
            case FOOTER_VIEW_TYPE:
                return new RecyclerView.ViewHolder(mFooterView) {
                };
            case OTHER_VIEW_TYPE:
                break;
        }
        // OTHER_VIEW_TYPE and every item view type reach this null return.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final int normalizedPosition = normalizeDataPosition(position);
        // -1 is the header slot and getDataCount is the footer slot, so neither is bound as data.
        if (normalizedPosition == -1 || normalizedPosition == getDataCount()) {
            return;
        }

        this.fillViewHolder(holder, normalizedPosition);
    }

    @Override
    public int getItemCount() {
        int count = getDataCount();
        count += mHeaderView == null ? 0 : 1;
        count += mFooterView == null ? 0 : 1;
        return count;
    }

    public void fillViewHolder(RecyclerView.ViewHolder viewHolder, int adapterPos) {
        if (viewHolder instanceof ViewHolderBinder)
            ((ViewHolderBinder) viewHolder).bind(data.get(adapterPos));
    }

    public void setData(List<? extends BaseListItem> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public BaseListItem getDataItem(int adapterPos) {
        return data.get(normalizeDataPosition(adapterPos));
    }

    public List getData() {
        return (List) this.data;
    }

    public void removeDataItem(int adapterPos) {
        adapterPos = normalizeDataPosition(adapterPos);
        data.remove(adapterPos);
        // The removed index is mapped back to its adapter position so the list updates the right
        // row.
        notifyItemRemoved(realDataPosition(adapterPos));
    }

    public void setHeaderView(View headerView) {
        mHeaderView = headerView;
    }

    public void setFooterView(View footerView) {
        mFooterView = footerView;
        notifyDataSetChanged();
    }

    public int getDataCount() {
        return data == null ? 0 : data.size();
    }

    public int normalizeDataPosition(int adapterPosition) {
        // With a header, adapter position 3 is data index 2, and position 0 becomes -1, which
        // marks the header.
        int baseCount = (mHeaderView == null ? 0 : 1);
        return adapterPosition - baseCount;
    }

    public int realDataPosition(int dataPosition) {
        int baseCount = (mHeaderView == null ? 0 : 1);
        return dataPosition + baseCount;
    }

    @Override
    public int getItemViewType(int position) {
        // With a header, three items and a footer, the count is 5: position 0 gives -1 for the
        // header, positions 1 to 3 give items 0 to 2, and position 4 gives 3, the footer.
        int dataPosition = normalizeDataPosition(position);
        if (dataPosition == -1) {
            return HEADER_VIEW_TYPE;
        } else if (dataPosition == data.size()) {
            return FOOTER_VIEW_TYPE;
        } else {
            return data.get(dataPosition).getType();
        }
    }
}
