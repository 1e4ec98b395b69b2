/*
 * Shows one theme's details. onCreateView reads the theme passed as the "theme" serializable extra
 * of the host activity's intent, binds its name, description, main image and screenshots to the
 * views, and wires the close and buy buttons to onClick. The main image is loaded with Glide
 * through a rounded-corners transformation, and the screenshots go to a horizontal list that is
 * hidden when there are none. loadTheme then sets the close icon.
 */
package me.brivira.sendeeapp.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import me.brivira.sendeeapp.R;
import me.brivira.sendeeapp.adapter.ImageAdapter;
import me.brivira.sendeeapp.glide.RoundedCornersTransformation;
import me.brivira.sendeeapp.model.Image;
import me.brivira.sendeeapp.model.Theme;
import me.brivira.sendeeapp.widget.FontTextView;

public class ThemeDetailsFragment extends InAppBillingFragment implements View.OnClickListener{
    private View root;
    private ImageView btnClose;
    private ImageView btnBuy;
    private ImageView btnBuyBig;
    private ImageView ivImg;
    private FontTextView tvTitle;
    private FontTextView tvPrice;
    private FontTextView tvDescription;
    private RecyclerView imageList;
    private ImageAdapter adapter;

    private Theme theme;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The theme comes from the activity's intent, not from fragment arguments; a missing extra
        // gives null, and the getName call below then throws.
        theme = (Theme) getActivity().getIntent().getSerializableExtra("theme");

        View view = inflater.inflate(R.layout.fragment_theme_details, container, false);
        root = view.findViewById(R.id.root);
        btnClose = view.findViewById(R.id.btnClose);
        btnBuy = view.findViewById(R.id.btnBuy);
        btnBuyBig = view.findViewById(R.id.btnBuyBig);
        ivImg = view.findViewById(R.id.ivImg);

        tvTitle = view.findViewById(R.id.tvTitle);
        tvPrice = view.findViewById(R.id.tvPrice);
        tvDescription = view.findViewById(R.id.tvDescription);
        imageList = view.findViewById(R.id.list);

        // Runs after all view fields are assigned; its returned view is ignored, and this
        // fragment's own inflated view is what gets returned.
        super.onCreateView(inflater, container, savedInstanceState);

        adapter = new ImageAdapter();

        // The name is uppercased with the device's default locale.
        tvTitle.setText(theme.getName().toUpperCase());
        tvDescription.setText(theme.getDescription());

        btnClose.setOnClickListener(this);
        btnBuy.setOnClickListener(this);
        btnBuyBig.setOnClickListener(this);

        // The false argument means the layout is not reversed, so screenshots run left to right.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        imageList.setLayoutManager(linearLayoutManager);
        imageList.setAdapter(adapter);

        // Without a theme image or a main image, ivImg keeps whatever the layout gives it.
        if(theme.getThemeImage()!=null && theme.getThemeImage().getMainImage()!=null) {
            if(theme.getThemeImage()!=null && theme.getThemeImage().getMainImage()!=null) {
                Glide.with(ivImg.getContext())
                        .load(theme.getThemeImage().getMainImage())
                        .transform(new RoundedCornersTransformation(ivImg.getContext(), 100, 0)).into(ivImg);
            }

        }

        if (theme.getThemeImage()!=null && theme.getThemeImage().getScreenshots()!=null) {
            List<String> data = theme.getThemeImage().getScreenshots();

            // Each screenshot string is wrapped as an Image for the adapter, keeping its order;
            // for example, three strings give three rows.
            List<Image> listImages = new ArrayList<>();
            for (String item : data) {
                listImages.add(new Image(item));
            }
            // An empty screenshot list and a missing one both end with the list hidden.
            if(listImages.size() > 0) {
                adapter.setData(listImages);
            } else {
                imageList.setVisibility(View.GONE);
            }
        } else {
            imageList.setVisibility(View.GONE);
        }

        loadTheme();

        return view;
    }

    @Override
    public void onClick(View v) {
        // Only close is handled; the buy buttons share this listener but have no case, so their
        // taps do nothing here.
        switch (v.getId()) {
            case R.id.btnClose:
                getActivity().finish();
                break;
        }
    }

    @Override
    public void loadTheme() {
        super.loadTheme();

        // Sets the close button's image through the theme loader once the base styling has run.
        me.brivira.sendeeapp.themes.Theme.load("ic_close_light.png", btnClose);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
