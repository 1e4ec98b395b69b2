/*
 * Loads the image at the bound Image's URL into the row's ImageView through Glide, which handles
 * fetching and caching. Objects of any other type leave the view as it was.
 */
package me.brivira.sendeeapp.adapter.viewholder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import me.brivira.sendeeapp.R;
import me.brivira.sendeeapp.model.Image;
import me.brivira.sendeeapp.tolib.ViewHolderBinder;

public class ImageHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {

    private ImageView ivImg;

    private View root;

    public ImageHolder(ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_image_list_item, parent, false));

        this.root = itemView;

        ivImg = itemView.findViewById(R.id.ivImg);
    }

    @Override
    public void bind(Object object) {

        if (object instanceof Image) {

            final Image image = (Image) object;

            // Calling into on the same view again replaces a load still pending from the row's
            // previous item, so a recycled row does not end up with a stale image.
            Glide.with(ivImg.getContext())
                    .load(image.getUrl())
                    .into(ivImg);
        }
    }
}
