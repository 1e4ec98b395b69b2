/*
 * Supplies an empty spacer row in the card settings list; bind does nothing because the layout
 * holds no data.
 */
package me.brivira.sendeeapp.adapter.viewholder;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import me.brivira.sendeeapp.R;
import me.brivira.sendeeapp.tolib.ViewHolderBinder;

public class CardsSettingsSpaceHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {

    public CardsSettingsSpaceHolder(ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_cards_settings_space, parent, false));
    }


    /**
     * Any object passed in, including null, is ignored.
     */
    @Override
    public void bind(Object object) {

    }
}
