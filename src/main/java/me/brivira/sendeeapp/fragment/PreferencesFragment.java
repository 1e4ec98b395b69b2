/*
 * Shows the preferences screen: a switch for the custom splash and a QR regeneration button, both
 * sent to the server as requests whose replies arrive on the EventBus on the main thread.
 * onCreateView binds the views, sets the switch from the current user's stored value, wires the
 * listeners, fills the regeneration texts and then applies theme colours. A switch toggle shows
 * the progress overlay, and either reply hides it. A failed settings request puts the switch back
 * to the stored value and shows the error. A successful regeneration recomputes the cooldown texts
 * from the user's last generation time.
 */
package me.brivira.sendeeapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import me.brivira.sendeeapp.QPApp;
import me.brivira.sendeeapp.R;
import me.brivira.sendeeapp.activity.BaseActivity;
import me.brivira.sendeeapp.network.request.RegenerateQR;
import me.brivira.sendeeapp.network.request.SetSettings;
import me.brivira.sendeeapp.themes.Theme;
import me.brivira.sendeeapp.widget.ColorSwitch;
import me.brivira.sendeeapp.widget.FontTextView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PreferencesFragment extends BaseFragment implements View.OnClickListener {

    private View root;
    private FrameLayout progressbarContainer;
    private ImageView btnClose;
    private FontTextView tvPreferences;
    private FontTextView tvShowSplash;
    private ColorSwitch swCustomSplash;
    private FontTextView tvRegeneration;
    private FontTextView btnRegeneration;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_preferences, container, false);
        root = view.findViewById(R.id.root);
        progressbarContainer = view.findViewById(R.id.progressbarContainer);
        btnClose = view.findViewById(R.id.btnClose);
        swCustomSplash = view.findViewById(R.id.swCustomSplash);
        tvRegeneration = view.findViewById(R.id.tvRegeneration);
        btnRegeneration = view.findViewById(R.id.btnRegeneration);
        tvPreferences = view.findViewById(R.id.tvPreferences);
        tvShowSplash = view.findViewById(R.id.tvShowSplash);
        initSwitches();

        // Only a toggle made by touch passes isPressed(). The programmatic setChecked in
        // initSwitches also fires this listener and would otherwise send a request, including for
        // the reset after a failure.
        swCustomSplash.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (buttonView.isPressed()) {
                progressbarContainer.setVisibility(View.VISIBLE);
                new SetSettings(QPApp.getApp().getCurrentUser(), swCustomSplash.isChecked(), true).
                        makeRequest((BaseActivity) getActivity());
            }
        });

        setRegenerateQRTexts();

        btnClose.setOnClickListener(this);

        // No overlay is shown for this click, but both RegenerateQR handlers hide it.
        btnRegeneration.setOnClickListener(v -> {
            new RegenerateQR(QPApp.getApp().getCurrentUser()).makeRequest((BaseActivity) getActivity());
        });

        // Runs after setRegenerateQRTexts, so at creation the theme's primary colour replaces the
        // red or gray text colour set there for the button.
        loadTheme();

        return view;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMessage(SetSettings.ResponseEvent response) {
        progressbarContainer.setVisibility(View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusFailure(SetSettings.FailedEvent response) {
        progressbarContainer.setVisibility(View.GONE);
        // Rereads the user's stored splash flag so the switch stops showing the value that failed
        // to save. That change is not pressed, so the listener sends nothing.
        initSwitches();
        showErrorSnackBar(root, response.getThrowable());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMessage(RegenerateQR.ResponseEvent response) {
        progressbarContainer.setVisibility(View.GONE);
        setRegenerateQRTexts();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusFailure(RegenerateQR.FailedEvent response) {
        progressbarContainer.setVisibility(View.GONE);
        showErrorSnackBar(root, response.getThrowable());
    }

    private void initSwitches() {
        swCustomSplash.setChecked(QPApp.getApp().getCurrentUser().isSplashEnabled());
    }

    private void setRegenerateQRTexts() {
        // Milliseconds since the user's last QR generation. The button unlocks once more than 30
        // days have passed.
        long lastGenerationTimeDiff = System.currentTimeMillis() -
                QPApp.getApp().getCurrentUser().getLastQRGeneration();
        // The L suffix keeps the product in long. 30 days is 2,592,000,000 ms, which is past
        // Integer.MAX_VALUE and would overflow as an int.
        if (lastGenerationTimeDiff > 30 * 24 * 60 * 60 * 1000L) {
            btnRegeneration.setEnabled(true);
            btnRegeneration.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
            tvRegeneration.setText(R.string.qr_regeneration);
        } else {
            btnRegeneration.setEnabled(false);
            btnRegeneration.setTextColor(ContextCompat.getColor(getContext(), R.color.gray));
            // Elapsed whole days are truncated, then subtracted from 30. After 10.5 days the text
            // says 20 days. After 29.5 days dayDiff is 1, and the singular text with 1 is used.
            int dayDiff = 30 - (int) (lastGenerationTimeDiff / 1000 / 60 / 60 / 24);

            // Any value of 1 or less, including 0 at exactly 30 days, shows the one-day text.
            if (dayDiff > 1) {
                tvRegeneration.setText(getString(R.string.regeneration_available_in_days,
                        dayDiff));
            } else {
                tvRegeneration.setText(getString(R.string.regeneration_available_in_day,
                        1));
            }
        }
    }

    @Override
    public void loadTheme() {
        super.loadTheme();
        root.setBackgroundColor(QPApp.getApp().getThemeDescriber().color_background);
        tvPreferences.setTextColor(QPApp.getApp().getThemeDescriber().color_primary_1);
        btnRegeneration.setTextColor(QPApp.getApp().getThemeDescriber().color_primary_1);
        tvRegeneration.setTextColor(QPApp.getApp().getThemeDescriber().color_text_01);
        tvShowSplash.setTextColor(QPApp.getApp().getThemeDescriber().color_text_01);
        swCustomSplash.setColorInt(QPApp.getApp().getThemeDescriber().color_text_vari_1,
                QPApp.getApp().getThemeDescriber().color_primary_2,
                QPApp.getApp().getThemeDescriber().color_complementary_1,
                QPApp.getApp().getThemeDescriber().color_primary_2,
                getContext());
        Theme.load("ic_back.png", btnClose);
    }

    @Override
    public void onClick(View v) {
        // Only btnClose is registered with this listener. Closing finishes the whole hosting
        // activity, not just this fragment.
        switch (v.getId()) {
            case R.id.btnClose:
                getActivity().finish();
                break;
        }
    }
}
