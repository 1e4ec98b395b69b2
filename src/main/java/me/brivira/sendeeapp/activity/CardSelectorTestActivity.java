/*
 * Displays the fragment_selector_test layout and fills its six image views with themed images; no
 * clicks are handled.
 */
package me.brivira.sendeeapp.activity;

import android.os.Bundle;
import android.widget.ImageView;

import me.brivira.sendeeapp.R;
import me.brivira.sendeeapp.themes.Theme;

public class CardSelectorTestActivity extends BaseActivity {

    private ImageView ivQuickMail;
    private ImageView ivQuickPhone;
    private ImageView ivSelector;
    private ImageView ivAc;
    private ImageView ivBc;
    private ImageView ivCc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_selector_test);

        ivQuickMail = findViewById(R.id.ivQuickMail);
        ivQuickPhone = findViewById(R.id.ivQuickPhone);
        ivSelector = findViewById(R.id.ivSelector1);
        ivAc = findViewById(R.id.btnCard1);
        ivBc = findViewById(R.id.btnCard2);
        ivCc = findViewById(R.id.btnCard3);


        // Must follow the lookups above, because loadTheme writes into those views.
        loadTheme();
    }

    @Override
    public void loadTheme() {
        // Each Theme.load call pairs an image file name with the view that shows it.
        Theme.load("ic_phone_quick_selected.png", ivQuickPhone);
        Theme.load("ic_mail_quick_selected.png", ivQuickMail);
        Theme.load("card_selector_3.png", ivSelector);
        Theme.load("ic_card_a.png", ivAc);
        Theme.load("ic_card_b.png", ivBc);
        Theme.load("ic_card_c.png", ivCc);
    }
}
