/*
 * Fills a card settings row from a CardItem with a label, the value and a visibility switch, and
 * writes any toggle of the switch back to that item. The label is the item's own field name for
 * the five individual sub types and the sub type's string resource for all others. Rows are
 * recycled, so every text and the switch are reset on each bind. The switch listener is swapped
 * around setChecked so that only user toggles reach the bound item.
 */
package me.brivira.sendeeapp.adapter.viewholder;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import me.brivira.sendeeapp.R;
import me.brivira.sendeeapp.model.CardFieldMainType;
import me.brivira.sendeeapp.model.CardFieldSubType;
import me.brivira.sendeeapp.model.CardItem;
import me.brivira.sendeeapp.tolib.ViewHolderBinder;

public class CardItemVisibilitySettingsHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {

    private boolean clickedAuto = true;

    private TextView tvFieldName;
    private TextView tvValue;
    private SwitchCompat swVisivility;

    public CardItemVisibilitySettingsHolder(ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_card_item_options_row, parent, false));

        tvFieldName = itemView.findViewById(R.id.tvFieldName);
        tvValue = itemView.findViewById(R.id.tvFieldValue);

        swVisivility = itemView.findViewById(R.id.swVisivility);
    }

    @Override
    public void bind(Object object) {
        if (object instanceof CardItem) {

            CardItem cardItem = (CardItem) object;

            // The label rule depends on the sub type of the item's main type, which is looked up
            // from the item's data type, not on the data type directly.
            CardFieldSubType cardFieldSubType = CardFieldMainType.get(cardItem.getDataType()).getCardFieldSubType();

            // Individual fields show their own name, the rest show the type's label
            if (cardFieldSubType.equals(CardFieldSubType.INDIVIDUAL_ADDRESS)
                    || cardFieldSubType.equals(CardFieldSubType.INDIVIDUAL_EMAIL)
                    || cardFieldSubType.equals(CardFieldSubType.INDIVIDUAL_PHONE)
                    || cardFieldSubType.equals(CardFieldSubType.INDIVIDUAL_SOCIAL)
                    || cardFieldSubType.equals(CardFieldSubType.INDIVIDUAL_URL)) {
                // A null field name clears the text instead of leaving the label of the item this
                // recycled row showed before.
                if (cardItem.getFieldName() != null) {
                    tvFieldName.setText(cardItem.getFieldName());
                } else {
                    tvFieldName.setText("");
                }
            } else {
                tvFieldName.setText(cardFieldSubType.getTypeStringRes());
            }

            // The same reset applies to the value, so a null value shows an empty field rather
            // than stale text.
            if (cardItem.getValue() != null) {
                tvValue.setText(cardItem.getValue());
            } else {
                tvValue.setText("");
            }

            // The previous bind's listener is dropped before the switch is set, and this bind's is
            // attached after, so the initial state is written back to neither item.
            swVisivility.setOnCheckedChangeListener(null);
            swVisivility.setChecked(cardItem.isVisibleByDefault());

            // The listener captures this bind's item, so a later toggle changes only the item now
            // shown in this row. The change stays on the item in memory, and nothing here notifies
            // the adapter.
            swVisivility.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Log.i("IZEEE", cardItem.getFieldName() + " checked: " + isChecked);
                    cardItem.setVisibleByDefault(isChecked);
                    cardItem.getValue();
                }
            });
        }
    }
}
