/*
 * Shows the settings menu and turns each tapped row into navigation. onCreateView inflates the
 * layout, binds every row and the close button to this fragment's single onClick, hides the design
 * row, then calls loadTheme to colour the views. onClick switches on the tapped view's id and
 * either finishes the host activity or starts the matching settings activity, mostly with a slide
 * transition. Colours come from the app-wide theme describer, so loadTheme must run only after the
 * view fields are assigned.
 */
package me.brivira.sendeeapp.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import me.brivira.sendeeapp.QPApp;
import me.brivira.sendeeapp.R;
import me.brivira.sendeeapp.activity.CardsSettingsActivity;
import me.brivira.sendeeapp.activity.ChangePasswordActivity;
import me.brivira.sendeeapp.activity.LogoutActivity;
import me.brivira.sendeeapp.activity.PreferencesActivity;
import me.brivira.sendeeapp.activity.ThemeSelectorActivity;
import me.brivira.sendeeapp.themes.Theme;
import me.brivira.sendeeapp.widget.FontTextView;

public class SettingsFragment extends BaseFragment implements View.OnClickListener{
    private ImageView btnClose;
    private View root;
    private FontTextView tvSettings;
    private FontTextView tvMyCardsSettings;
    private FontTextView tvDesignSettings;
    private FontTextView tvPreferences;
    private FontTextView tvChangePassword;
    private FontTextView tvLogout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        root = view.findViewById(R.id.root);
        btnClose = view.findViewById(R.id.btnClose);
        tvSettings = view.findViewById(R.id.tvSettings);
        tvMyCardsSettings = view.findViewById(R.id.tvMyCardsSettings);
        tvDesignSettings = view.findViewById(R.id.tvDesignSettings);
        tvPreferences = view.findViewById(R.id.tvPreferences);
        tvChangePassword = view.findViewById(R.id.tvChangePassword);
        tvLogout = view.findViewById(R.id.tvLogout);

        // All rows share one listener and onClick tells them apart by view id, so a new row needs
        // both a setOnClickListener call here and a case there.
        btnClose.setOnClickListener(this);
        // The title has no case in onClick, so tapping it does nothing.
        tvSettings.setOnClickListener(this);
        tvMyCardsSettings.setOnClickListener(this);
        tvDesignSettings.setOnClickListener(this);
        tvPreferences.setOnClickListener(this);
        tvChangePassword.setOnClickListener(this);
        tvLogout.setOnClickListener(this);

        // GONE also removes the row from the layout's space, but its listener and colour are still
        // set, so making it visible again would make it work at once.
        tvDesignSettings.setVisibility(View.GONE);

        // Must follow the findViewById calls above, since loadTheme dereferences these fields.
        loadTheme();

        return view ;
    }

    @Override
    public void loadTheme() {
        // The base styling runs first, and the colours below are then applied over it.
        super.loadTheme();

        // The background takes the describer's background colour, the title its primary colour,
        // and the plain rows the shared text colour.
        root.setBackgroundColor(QPApp.getApp().getThemeDescriber().color_background);
        tvSettings.setTextColor(QPApp.getApp().getThemeDescriber().color_primary_1);
        tvMyCardsSettings.setTextColor(QPApp.getApp().getThemeDescriber().color_text_01);
        tvDesignSettings.setTextColor(QPApp.getApp().getThemeDescriber().color_text_01);
        tvPreferences.setTextColor(QPApp.getApp().getThemeDescriber().color_text_01);
        tvChangePassword.setTextColor(QPApp.getApp().getThemeDescriber().color_text_01);

        // The back arrow image for the close button comes through the theme loader rather than a
        // fixed drawable.
        Theme.load("ic_back.png", btnClose);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnClose:
                // Closing finishes the whole host activity rather than removing only this
                // fragment.
                getActivity().finish();
                break;

            case R.id.tvChangePassword:
                startActivity(new Intent(getContext(), ChangePasswordActivity.class));
                // Called straight after startActivity so that the new screen slides in from the
                // right and this one slides out to the left.
                getActivity().overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                break;

            case R.id.tvDesignSettings:
                startActivity(new Intent(getContext(), ThemeSelectorActivity.class));
                getActivity().overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                break;

            case R.id.tvLogout:
                startActivity(new Intent(getContext(), LogoutActivity.class));
                getActivity().overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                break;

            case R.id.tvMyCardsSettings:
                // No transition override follows here, unlike the other rows, so this screen opens
                // with the default animation.
                startActivity(new Intent(getActivity(), CardsSettingsActivity.class));
                break;

            case R.id.tvPreferences:
                startActivity(new Intent(getContext(), PreferencesActivity.class));
                getActivity().overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);

                break;

        }
    }
}
