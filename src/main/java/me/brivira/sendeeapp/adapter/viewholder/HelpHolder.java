/*
 * Shows a help entry as a title with a description that collapses. Tapping the row flips the
 * item's visibility flag and asks the adapter to rebind that position, which runs bind again and
 * applies the new visibility. The adapter is passed in at construction so the holder can trigger
 * its own refresh.
 */
package me.brivira.sendeeapp.adapter.viewholder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import me.brivira.sendeeapp.R;
import me.brivira.sendeeapp.model.HelpItem;
import me.brivira.sendeeapp.tolib.ViewHolderBinder;
import me.brivira.sendeeapp.widget.FontTextView;

public class HelpHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {

    private FontTextView tvTitle;
    private FontTextView tvDescription;

    private View root;

    private RecyclerView.Adapter adapter;

    public HelpHolder(ViewGroup parent, RecyclerView.Adapter adapter) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_help_list_item, parent, false));
        this.adapter = adapter;
        this.root = itemView;
        tvTitle = itemView.findViewById(R.id.tvTitle);
        tvDescription = itemView.findViewById(R.id.tvDescription);
    }

    @Override
    public void bind(Object object) {
        if (object instanceof HelpItem) {

            final HelpItem helpItem = (HelpItem) object;

            tvTitle.setText(helpItem.getTitle());
            tvDescription.setText(helpItem.getDescription());

            // Visibility is read from the model rather than kept in the view, so a recycled row
            // shows the state of the item now bound.
            tvDescription.setVisibility(helpItem.isDescriptionVisible() ? View.VISIBLE : View.GONE);


            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    helpItem.toggleDescriptionVisibility();
                    // The position is read at click time rather than captured at bind, since items
                    // may have moved since the row was bound.
                    adapter.notifyItemChanged(getAdapterPosition());

                }
            });
        }
    }
}
