/*
 * Binds a store Theme into a row whose tap starts the detail screen with the whole theme object.
 * The title, image and click listener are set again on each bind, so a recycled row shows and
 * opens its current theme.
 */
package me.brivira.sendeeapp.adapter.viewholder;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import me.brivira.sendeeapp.R;
import me.brivira.sendeeapp.activity.ThemeDetailsActivity;
import me.brivira.sendeeapp.model.Theme;
import me.brivira.sendeeapp.tolib.ViewHolderBinder;
import me.brivira.sendeeapp.widget.FontTextView;

/**
 * Store row of one theme: its name and featured image. A tap opens the theme's details.
 */
public class ThemeHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {

    private FontTextView tvTitle;
    private ImageView ivImg;

    /**
     * The same view as itemView, kept under its own name for the click listener.
     */
    private View root;

    public ThemeHolder(ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_theme_row, parent, false));

        this.root = itemView;

        tvTitle = itemView.findViewById(R.id.tvTitle);
        ivImg = itemView.findViewById(R.id.ivImg);
    }

    @Override
    public void bind(Object object) {
        // Any other object leaves the row showing its previous content.
        if (object instanceof Theme) {

            final Theme theme = (Theme) object;

            tvTitle.setText(theme.getName());

            // A theme without images keeps an empty image view.
            Glide.with(ivImg.getContext())
                    .load(theme.getThemeImage() != null ? theme.getThemeImage().getMainImage() : null)
                    .into(ivImg);

            // A new listener per bind captures this row's theme; binding the recycled row again
            // replaces it.
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ThemeDetailsFragment reads the theme back from this Serializable extra.
                    Intent intent = new Intent(v.getContext(), ThemeDetailsActivity.class);
                    // Because the whole Theme is put here, Theme and everything it holds must stay
                    // serializable.
                    intent.putExtra("theme", theme);
                    v.getContext().startActivity(intent);
                }
            });
        }
    }
}
