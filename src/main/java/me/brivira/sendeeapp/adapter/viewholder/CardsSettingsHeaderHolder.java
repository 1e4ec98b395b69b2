/*
 * Renders a group title row in the card settings list. The header's string resource is resolved
 * and upper-cased, and a delete button is shown only for NAME_GROUP_2 and NAME_GROUP_3. Tapping
 * delete posts a DeleteCategoryEvent with the group's main type on the default EventBus and leaves
 * the removal to a subscriber.
 */
package me.brivira.sendeeapp.adapter.viewholder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import me.brivira.sendeeapp.R;
import me.brivira.sendeeapp.model.CardFieldMainType;
import me.brivira.sendeeapp.model.CardSettingsHeader;
import me.brivira.sendeeapp.model.events.DeleteCategoryEvent;
import me.brivira.sendeeapp.tolib.ViewHolderBinder;
import me.brivira.sendeeapp.widget.FontTextView;

import org.greenrobot.eventbus.EventBus;

public class CardsSettingsHeaderHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {

    private FontTextView tvTitle;
    private ImageView btnDelete;

    public CardsSettingsHeaderHolder(ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_cards_settings_group_title_row, parent, false));

        tvTitle = itemView.findViewById(R.id.tvTitle);
        btnDelete = itemView.findViewById(R.id.btnDelete);
    }

    @Override
    public void bind(Object object) {

        if (object instanceof CardSettingsHeader) {

            final CardSettingsHeader cardSettingsHeader = (CardSettingsHeader) object;

            // getName is used as a string resource id, resolved through the view's context so the
            // current locale's text is used; toUpperCase with no argument then uses the default
            // locale.
            String stringName = tvTitle.getContext().getString(cardSettingsHeader.getName());

            tvTitle.setText(stringName.toUpperCase());

            // Only the extra name groups can be deleted
            if (cardSettingsHeader.getCardFieldMainType().equals(CardFieldMainType.NAME_GROUP_2)
                    || cardSettingsHeader.getCardFieldMainType().equals(CardFieldMainType.NAME_GROUP_3)) {
                // Visibility is set in both branches because a recycled row may have shown the
                // button for a deletable group.
                btnDelete.setVisibility(View.VISIBLE);
            } else {
                btnDelete.setVisibility(View.GONE);
            }


            // The listener is attached for every header, but a GONE view takes no taps, so only
            // the two extra name groups can post the event.
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new DeleteCategoryEvent(cardSettingsHeader.getCardFieldMainType()));
                }
            });
        }
    }
}
