/*
 * Shows the store list of themes fetched from the server, with a promotional text linking to the
 * store. onCreateView sets up the list and the close button, fires a GetThemeList request through
 * the host activity, and shows the progress overlay while the reply is pending. The reply arrives
 * as an EventBus event on the main thread: a successful reply fills the adapter through
 * getInventory, while an empty reply or a failure hides the progress and shows the store text
 * instead. Closing calls backToMain rather than finishing the activity.
 */
package me.brivira.sendeeapp.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import me.brivira.sendeeapp.QPApp;
import me.brivira.sendeeapp.R;
import me.brivira.sendeeapp.activity.BaseActivity;
import me.brivira.sendeeapp.adapter.ThemeListAdapter;
import me.brivira.sendeeapp.model.Theme;
import me.brivira.sendeeapp.network.request.GetThemeList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ThemeListFragment extends InAppBillingFragment {
    private View root;
    private ImageView btnClose;
    private ThemeListAdapter adapter;

    private FrameLayout progressbarContainer;
    private RecyclerView list;
    private TextView storeTmpText;

    private List<Theme> themesFromService;
    private ArrayList<String> skusFromServer;
    private boolean themesLoaded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Here the base onCreateView runs before this fragment inflates its own layout, and its
        // return value is ignored.
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_theme_list, container, false);
        // The inflated view itself is the root, and it is used as the snackbar anchor on failure.
        root = view;
        btnClose = view.findViewById(R.id.btnClose);
        progressbarContainer = view.findViewById(R.id.progressbarContainer);
        list = view.findViewById(R.id.list);
        storeTmpText = view.findViewById(R.id.store_tmp_text);

        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new ThemeListAdapter();

        list.setAdapter(adapter);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToMain();
            }
        });

        // The reply comes back as a GetThemeList event handled by onEventBusMessage or
        // onEventBusFailure below; the cast requires the host activity to be a BaseActivity.
        new GetThemeList(QPApp.getApp().getCurrentUser()).makeRequest((BaseActivity) getActivity());

        loadTheme();

        // The progress overlay stays up until a reply arrives, and the store text stays hidden
        // unless the reply is empty or fails.
        progressbarContainer.setVisibility(View.VISIBLE);
        storeTmpText.setVisibility(View.GONE);

        SpannableString spannableString = new SpannableString("The full version of SendeeApp with three default cards is available here in the Play Store.\n\n\nMore exciting content and skins are coming to the store soon.");

        // Makes the word "here" a link to the store page
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // The market: scheme opens the Play Store app; if no activity handles it,
                // ActivityNotFoundException falls back to the same page over https in a browser.
                try {
                    startActivity(
                            new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=me.brivira.sendeeapp.pro")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(
                            new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=me.brivira.sendeeapp.pro")));
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Blue underlined text marks the span as a link, drawn over the default link
                // styling set by the super call.
                ds.setColor(Color.BLUE);
                ds.setUnderlineText(true);
            }
        };

        // Offsets 68 to 72, end exclusive, cover exactly "here" in the literal above: "available "
        // ends at index 67. Any edit to the text before that word must move these numbers.
        spannableString.setSpan(clickableSpan, 68, 72, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        storeTmpText.setText(spannableString);
        // Without LinkMovementMethod, the TextView would not pass taps on to the ClickableSpan.
        storeTmpText.setMovementMethod(LinkMovementMethod.getInstance());

        return view;
    }

    private Theme findTheme(String sku, List<Theme> list) {
        Theme theme = null;
        boolean found = false;
        int i=0;
        while (found == false && i< list.size()) {
            Theme th = list.get(i);
            if (th.getInAppAndroid().equals(sku) == true) {
                found = true;
                theme = th;
            }
            i++;
        }
        return theme;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMessage(GetThemeList.ResponseEvent busMessage) {
        // An error body leaves every field unchanged, so the getInventory call below does nothing
        // unless an earlier reply already set themesLoaded.
        if(busMessage.getResponse().body().hasError()==false) {

            themesLoaded = true;
            themesFromService =  busMessage.getResponse().body().getData();
            skusFromServer = new ArrayList<>();
            // A null or empty theme list still counts as loaded: getInventory then hands that same
            // list to the adapter, and the store text is shown.
            if (themesFromService != null && themesFromService.size() > 0) {
                for (Theme theme: themesFromService) {
                    skusFromServer.add(theme.getInAppAndroid());
                }
            } else {
                progressbarContainer.setVisibility(View.GONE);
                storeTmpText.setVisibility(View.VISIBLE);
            }

        }
        getInventory();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusFailure(GetThemeList.FailedEvent busMessage) {
        // A failed request hides the progress and shows the store text, while the list keeps
        // whatever it already held.
        progressbarContainer.setVisibility(View.GONE);

        storeTmpText.setVisibility(View.VISIBLE);

        showErrorSnackBar(root, busMessage.getThrowable());
    }

    @Override
    public void loadTheme() {
        super.loadTheme();

        me.brivira.sendeeapp.themes.Theme.load("ic_close_light.png", btnClose);
    }

    /**
     * Lists the server's themes once they have arrived.
     */
    private void getInventory() {
        // The flag keeps a reply with an error body from replacing the list or hiding the
        // progress.
        if (themesLoaded) {
            adapter.setData(themesFromService);
            progressbarContainer.setVisibility(View.GONE);
        }
    }
}
