package me.brivira.sendeeapp.adapter.viewholder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import me.brivira.sendeeapp.R;
import me.brivira.sendeeapp.model.Theme;
import me.brivira.sendeeapp.model.events.ThemeSelectedEvent;
import me.brivira.sendeeapp.tolib.ViewHolderBinder;
import me.brivira.sendeeapp.widget.ColorSwitch;
import me.brivira.sendeeapp.widget.FontTextView;

import org.greenrobot.eventbus.EventBus;

/**
 * Row of one owned theme with a switch for each of its variants. Only a tap by the user posts
 * ThemeSelectedEvent: ThemeSelectorFragment sets the switches of every row in code while it
 * applies the choice, and those calls must not select again.
 */
public class ThemeSelectorHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {

    private FontTextView tvTitle;
    public ColorSwitch swDark;
    public ColorSwitch swLight;

    public ThemeSelectorHolder(ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_theme_selector_row, parent, false));

        tvTitle = itemView.findViewById(R.id.tvTitle);
        swDark = itemView.findViewById(R.id.swDark);
        swLight = itemView.findViewById(R.id.swLight);
    }

    @Override
    public void bind(Object object) {
        if (object instanceof Theme) {

            final Theme theme = (Theme) object;

            tvTitle.setText(theme.getName());

            swDark.setVisibility(theme.hasDarkTheme() ? View.VISIBLE : View.GONE);
            swLight.setVisibility(theme.hasLightTheme() ? View.VISIBLE : View.GONE);
            swDark.setChecked(theme.isSelected() && "dark".equals(theme.getSelectedSubTheme()));
            swLight.setChecked(theme.isSelected() && "light".equals(theme.getSelectedSubTheme()));

            swDark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(theme, swDark, swLight, "dark");
                }
            });

            swLight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(theme, swLight, swDark, "light");
                }
            });
        }
    }

    /**
     * A switch turned on selects its variant and turns the row's other switch off. One theme is
     * always in use, so turning the selected switch off only turns it back on.
     */
    private void select(Theme theme, ColorSwitch clicked, ColorSwitch other, String subTheme) {
        if (clicked.isChecked()) {
            other.setChecked(false);
            EventBus.getDefault().post(new ThemeSelectedEvent(theme, subTheme));
        } else {
            clicked.setChecked(true);
        }
    }
}
