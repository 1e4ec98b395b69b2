/*
 * Shows a list of help entries built from two string-array resources paired by index, with a
 * footer that opens the help center page. Titles and texts are zipped into HelpItem objects and
 * handed to HelpAdapter. The footer is attached to the adapter before the adapter is set on the
 * RecyclerView. loadTheme tints the shadow, sets the background color and loads the back icon.
 */
package me.brivira.sendeeapp.fragment;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import me.brivira.sendeeapp.QPApp;
import me.brivira.sendeeapp.R;
import me.brivira.sendeeapp.adapter.HelpAdapter;
import me.brivira.sendeeapp.model.HelpItem;
import me.brivira.sendeeapp.themes.Theme;

public class HelpFragment extends BaseFragment {

    private View root;
    private ImageView btnClose;
    private RecyclerView list;
    private ImageView ivShadow;
    private HelpAdapter helpAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Here root is the inflated layout itself, not a child found by id, and it is also the
        // view returned.
        root = inflater.inflate(R.layout.fragment_help, container, false);

        //region View initialization

        btnClose = root.findViewById(R.id.btnClose);
        list = root.findViewById(R.id.list);
        ivShadow = root.findViewById(R.id.ivShadow);

        //endregion

        //region Listeners

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        //endregion

        //region Init data

        String[] helpTitles = getResources().getStringArray(R.array.help_titles);
        String[] helpTexts = getResources().getStringArray(R.array.help_texts);

        // Pairs are built by index over the titles' length. If helpTexts is shorter, say 5 titles
        // and 4 texts, the fifth lookup throws. The catch swallows it, and the list keeps the
        // first 4 pairs. Texts beyond the last title are never read.
        ArrayList<HelpItem> items = new ArrayList<>();
        try {
            for (int i = 0; i < helpTitles.length; i++) {
                items.add(new HelpItem(helpTitles[i], helpTexts[i]));
            }
        } catch (Exception ignored) {
        }

        //endregion

        //region Init UI

        helpAdapter = new HelpAdapter(items);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        helpAdapter.setFooterView(getFooterView());
        list.setAdapter(helpAdapter);

        //endregion

        loadTheme();
        return root;
    }

    @Override
    public void loadTheme() {
        super.loadTheme();

        // SRC_ATOP keeps the shadow image's alpha but fills it with the background color.
        ivShadow.setColorFilter(ContextCompat.getColor(getContext(), R.color.background), PorterDuff.Mode.SRC_ATOP);
        root.setBackgroundColor(QPApp.getApp().getThemeDescriber().color_background);
        Theme.load("ic_back.png", btnClose);
    }

    public View getFooterView() {
        // Inflated against list with attachToRoot false, so the RecyclerView supplies layout
        // params while the adapter decides where the footer goes.
        View footerView = LayoutInflater.from(getContext()).inflate(R.layout.view_help_bottom, list, false);

        footerView.findViewById(R.id.tvLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any exception from building or starting the intent is swallowed, so a failed
                // open leaves the tap with no effect.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.help_center_url)));
                    getContext().startActivity(intent);
                } catch (Exception ignored) {
                }
            }
        });

        return footerView;
    }
}
