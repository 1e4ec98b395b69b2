/*
 * Renders the add button at the bottom of a settings group. Tapping it posts the footer's
 * CardFieldMainType on the default EventBus, so a subscriber elsewhere can act on that group. Each
 * footer bind replaces the click listener so it carries the latest footer.
 */
package me.brivira.sendeeapp.adapter.viewholder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import me.brivira.sendeeapp.R;
import me.brivira.sendeeapp.model.CardFieldMainType;
import me.brivira.sendeeapp.model.CardSettingsFooterButton;
import me.brivira.sendeeapp.tolib.ViewHolderBinder;

import org.greenrobot.eventbus.EventBus;

public class CardsSettingsFooterButtonHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {

    private ImageView btnAdd;

    public CardsSettingsFooterButtonHolder(ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_cards_settings_group_bottom_row, parent, false));

        btnAdd = itemView.findViewById(R.id.btnAdd);
    }


    @Override
    public void bind(Object object) {

        if (object instanceof CardSettingsFooterButton) {

            final CardSettingsFooterButton cardSettingsFooterButton = (CardSettingsFooterButton) object;

            // If bind gets an object that is not a footer, the previous listener stays attached.
            btnAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    CardFieldMainType cardFieldMainType = cardSettingsFooterButton.getCardFieldMainType();

                    // The event is the bare enum value, so subscribers must take a
                    // CardFieldMainType parameter rather than a wrapper event.
                    EventBus.getDefault().post(cardFieldMainType);
                }
            });

        }
    }
}
