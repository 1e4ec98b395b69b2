/*
 * Home screen inside a drawer layout. DrawerActivity's onCreate inflates activity_main; after
 * that, the menu entries and social icons are bound and routed through the single onClick switch.
 * Entries open the cards settings, settings, contact and tutorial screens, or hand a URL to an app
 * handling ACTION_VIEW. For the Facebook icon, getFacebookIntent builds a link that opens in the
 * Facebook app when it is installed and enabled, and otherwise uses the plain web URL.
 */
package me.brivira.sendeeapp.activity;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import me.brivira.sendeeapp.QPApp;
import me.brivira.sendeeapp.R;
import me.brivira.sendeeapp.widget.FontTextView;

public class MainActivity extends DrawerActivity implements View.OnClickListener {

    private FontTextView tvMyCards;
    private FontTextView tvSettings;
    private FontTextView tvContact;
    private FontTextView tvHelp;
    private FontTextView tvTutorial;
    private ImageView ivFacebook;
    private ImageView ivYoutube;
    private ImageView ivInstagram;
    private ImageView ivMore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super must run first, because DrawerActivity sets the content view that the lookups
        // below read.
        super.onCreate(savedInstanceState);

        tvMyCards = findViewById(R.id.tvCards);
        tvSettings = findViewById(R.id.tvSettings);
        tvContact = findViewById(R.id.tvContact);
        tvHelp = findViewById(R.id.tvHelp);
        tvTutorial = findViewById(R.id.tvTutorial);
        ivFacebook = findViewById(R.id.ivFacebook);
        ivYoutube = findViewById(R.id.ivYoutube);
        ivInstagram = findViewById(R.id.ivInstagram);
        ivMore = findViewById(R.id.ivMore);

        tvMyCards.setOnClickListener(this);
        tvSettings.setOnClickListener(this);
        tvContact.setOnClickListener(this);
        tvHelp.setOnClickListener(this);
        tvTutorial.setOnClickListener(this);
        ivFacebook.setOnClickListener(this);
        ivYoutube.setOnClickListener(this);
        ivInstagram.setOnClickListener(this);
        ivMore.setOnClickListener(this);

        // Runs after the lookups because loadTheme recolours those text views.
        loadTheme();
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.tvCards:
                startActivity(new Intent(MainActivity.this, CardsSettingsActivity.class));
                break;
            case R.id.tvSettings:
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                // Settings and contact slide in from the right; the other destinations keep the
                // default transition.
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                break;
            case R.id.tvContact:
                startActivity(new Intent(MainActivity.this, ContactActivity.class));
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                break;
            case R.id.tvHelp:
                // startActivity throws if no app can view the help URL; the exception is printed
                // and the tap does nothing.
                try{
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.help_center_url))));
                }catch(Exception e){
                    e.printStackTrace();
                }
                break;
            case R.id.tvTutorial:
                startActivity(new Intent(this, TutorialPagerThreeActivity.class));
                break;
            case R.id.ivFacebook:
                openUrl(getFacebookIntent("https://www.facebook.example/ExampleApp"));
                break;
            case R.id.ivYoutube:
                openUrl("https://www.video.example/channel/example-channel");
                break;
            case R.id.ivInstagram:
                openUrl("https://www.photos.example/exampleapp");
                break;
            case R.id.ivMore:
                // Opens the same ContactActivity as the contact entry, with the same slide.
                startActivity(new Intent(MainActivity.this, ContactActivity.class));
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                break;
        }
    }

    /**
     * Wraps the string in an ACTION_VIEW intent and starts it.
     */
    private void openUrl(String url){
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Starts an already built intent unchanged, as used for the Facebook link.
     */
    private void openUrl(Intent intent){
        startActivity(intent);
    }

    public Intent getFacebookIntent(String url) {
        PackageManager pm = QPApp.getApp().getContext().getPackageManager();
        Uri uri = Uri.parse(url);
        try
        {
            ApplicationInfo applicationInfo = pm.getApplicationInfo("com.facebook.katana", 0);
            if (applicationInfo.enabled)
            {
                uri = Uri.parse("fb://facewebmodal/f?href=" + url);
            }
        }
        catch (PackageManager.NameNotFoundException ignored)
        {
        }

        // A NameNotFoundException means the package is not installed, so uri still holds the web
        // url.
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    @Override
    public void loadTheme() {
        super.loadTheme();
        // Only the drawer background and three entries are recoloured here; tvMyCards and
        // tvTutorial are not touched.
        drawer.setBackgroundColor(QPApp.getApp().getThemeDescriber().color_background);
        tvSettings.setTextColor(QPApp.getApp().getThemeDescriber().color_primary_1);
        tvContact.setTextColor(QPApp.getApp().getThemeDescriber().color_primary_1);
        tvHelp.setTextColor(QPApp.getApp().getThemeDescriber().color_primary_1);
    }

    @Override
    public int getDrawerLayoutResId() {
        // This layout must hold the drawer_layout and nav_view ids that DrawerActivity looks up,
        // plus every view bound in onCreate.
        return R.layout.activity_main;
    }
}
