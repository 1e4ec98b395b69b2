/*
 * Shows contact options and opens each one outside the app: an email chooser, the web site, or one
 * of six social profiles. Every clickable view goes through one onClick switch keyed by view id.
 * Plain web links go to the openUrl(String) overload, which fires an ACTION_VIEW intent. The
 * Facebook link is built by getFacebookIntent instead, which aims the intent at the Facebook app
 * when that app is installed and enabled. loadTheme paints the background and the six round items
 * from the app's theme describer.
 */
package me.brivira.sendeeapp.fragment;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import me.brivira.sendeeapp.QPApp;
import me.brivira.sendeeapp.R;
import me.brivira.sendeeapp.model.Card;
import me.brivira.sendeeapp.themes.Theme;
import me.brivira.sendeeapp.widget.CircleItem;
import me.brivira.sendeeapp.widget.FontTextView;

public class ContactFragment extends BaseFragment implements View.OnClickListener{

    private View root;
    private LinearLayout llEmail;
    private LinearLayout llWeb;
    private ImageView btnClose;

    private CircleItem ciFacebook;
    private CircleItem ciTwitter;
    private CircleItem ciInstagram;
    private CircleItem ciPinterest;
    private CircleItem ciYoutube;
    private CircleItem ciLinkedin;

    private View header;
    private FontTextView tvNote;

    private Card card;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact, container, false);

        root = view.findViewById(R.id.root);
        llEmail = view.findViewById(R.id.llEmail);
        llWeb = view.findViewById(R.id.llWeb);
        btnClose = view.findViewById(R.id.btnClose);

        ciFacebook = view.findViewById(R.id.ciFacebook);
        ciTwitter = view.findViewById(R.id.ciTwitter);
        ciInstagram = view.findViewById(R.id.ciInstagram);
        ciPinterest = view.findViewById(R.id.ciPinterest);
        ciYoutube = view.findViewById(R.id.ciYoutube);
        ciLinkedin = view.findViewById(R.id.ciLinkedin);

        // Nine views share this fragment as their listener; onClick separates them by id, so a new
        // clickable view needs both a listener here and a case there.
        llEmail.setOnClickListener(this);
        llWeb.setOnClickListener(this);
        btnClose.setOnClickListener(this);
        ciFacebook.setOnClickListener(this);
        ciTwitter.setOnClickListener(this);
        ciInstagram.setOnClickListener(this);
        ciPinterest.setOnClickListener(this);
        ciYoutube.setOnClickListener(this);
        ciLinkedin.setOnClickListener(this);

        loadTheme();

        return view;
    }

    @Override
    public void loadTheme() {
        super.loadTheme();

        // All six social items get the same colors: color_primary_2 for the circle, and
        // color_text_01 for both icon and label.
        root.setBackgroundColor(QPApp.getApp().getThemeDescriber().color_background);
        ciFacebook.setBackgroundColorInt(QPApp.getApp().getThemeDescriber().color_primary_2);
        ciTwitter.setBackgroundColorInt(QPApp.getApp().getThemeDescriber().color_primary_2);
        ciInstagram.setBackgroundColorInt(QPApp.getApp().getThemeDescriber().color_primary_2);
        ciPinterest.setBackgroundColorInt(QPApp.getApp().getThemeDescriber().color_primary_2);
        ciYoutube.setBackgroundColorInt(QPApp.getApp().getThemeDescriber().color_primary_2);
        ciLinkedin.setBackgroundColorInt(QPApp.getApp().getThemeDescriber().color_primary_2);

        ciFacebook.setImageColorInt(QPApp.getApp().getThemeDescriber().color_text_01);
        ciTwitter.setImageColorInt(QPApp.getApp().getThemeDescriber().color_text_01);
        ciInstagram.setImageColorInt(QPApp.getApp().getThemeDescriber().color_text_01);
        ciPinterest.setImageColorInt(QPApp.getApp().getThemeDescriber().color_text_01);
        ciYoutube.setImageColorInt(QPApp.getApp().getThemeDescriber().color_text_01);
        ciLinkedin.setImageColorInt(QPApp.getApp().getThemeDescriber().color_text_01);

        ciFacebook.setTextColor(QPApp.getApp().getThemeDescriber().color_text_01);
        ciTwitter.setTextColor(QPApp.getApp().getThemeDescriber().color_text_01);
        ciInstagram.setTextColor(QPApp.getApp().getThemeDescriber().color_text_01);
        ciPinterest.setTextColor(QPApp.getApp().getThemeDescriber().color_text_01);
        ciYoutube.setTextColor(QPApp.getApp().getThemeDescriber().color_text_01);
        ciLinkedin.setTextColor(QPApp.getApp().getThemeDescriber().color_text_01);

        Theme.load("ic_back.png", btnClose);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.llEmail:
                // ACTION_SENDTO with a mailto URI narrows the chooser to apps that handle email
                // addresses. The address comes from a string resource, not from code.
                Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getString(R.string.qp_email), null));
                startActivity(Intent.createChooser(mailIntent, getString(R.string.contact_send_email)));
                break;
            case R.id.llWeb:
                // The site address is also a string resource, unlike the social profile addresses
                // below, which are written inline.
                openUrl(getString(R.string.qp_web_url));
                break;
            case R.id.btnClose:
                getActivity().finish();
                break;
            // Only this case uses the Intent overload of openUrl, since getFacebookIntent returns
            // a ready intent rather than an address.
            case R.id.ciFacebook:
                openUrl(getFacebookIntent("https://www.facebook.com/examplebrand"));
                break;
            case R.id.ciTwitter:
                openUrl("https://twitter.com/examplebrand");
                break;
            case R.id.ciInstagram:
                openUrl("https://www.instagram.com/examplebrand");
                break;
            case R.id.ciPinterest:
                openUrl("https://hu.pinterest.com/examplebrand/pins");
                break;
            case R.id.ciYoutube:
                openUrl("https://www.youtube.com/channel/UCexampleChannelId0000000");
                break;
            case R.id.ciLinkedin:
                openUrl("https://www.linkedin.com/company/examplebrand");
                break;
            default:
                break;
        }
    }

    /**
     * Wraps a plain address in ACTION_VIEW and lets the system choose the app that handles it.
     */
    private void openUrl(String url) {
        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(webIntent);
    }

    /**
     * Overload for intents that are already built; it starts them unchanged.
     */
    private void openUrl(Intent intent) {
        startActivity(intent);
    }

    /**
     * Starts from the plain web URI and replaces it only when the package lookup finds the
     * Facebook app enabled. Example: installed and enabled gives the profile address appended to
     * the app's facewebmodal scheme. Installed but disabled keeps the web URI. Not installed
     * throws NameNotFoundException, which is caught, and the web URI also stays.
     */
    public Intent getFacebookIntent(String url) {
        PackageManager pm = QPApp.getApp().getContext().getPackageManager();
        Uri uri = Uri.parse(url);
        try {
            ApplicationInfo applicationInfo = pm.getApplicationInfo("com.facebook.katana", 0);
            if (applicationInfo.enabled) {
                uri = Uri.parse("fb://facewebmodal/f?href=" + url);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }

}
