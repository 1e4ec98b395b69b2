/*
 * Fills the navigation drawer panel: it themes the background and five icons, and wires only the
 * close button. A tap on close asks a hosting DrawerActivity to close the drawer, then posts a
 * CloseDrawerEvent on the default EventBus. Inside any other activity the tap does nothing.
 */
package me.brivira.sendeeapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import me.brivira.sendeeapp.QPApp;
import me.brivira.sendeeapp.R;
import me.brivira.sendeeapp.activity.DrawerActivity;
import me.brivira.sendeeapp.themes.Theme;

import org.greenrobot.eventbus.EventBus;

public class DrawerFragment extends BaseFragment implements View.OnClickListener {

    private View root;
    private ImageView btnClose;
    private ImageView ivFacebook;
    private ImageView ivYoutube;
    private ImageView ivInstagram;
    private ImageView ivMore;

    /**
     * Empty public constructor, which the fragment framework needs when it recreates the fragment.
     */
    public DrawerFragment() {
    }

    @Override
    public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_drawer, container, false);

        root = view.findViewById(R.id.drawerRoot);

        btnClose = view.findViewById(R.id.btnClose);
        ivFacebook = view.findViewById(R.id.ivFacebook);
        ivYoutube = view.findViewById(R.id.ivYoutube);
        ivInstagram = view.findViewById(R.id.ivInstagram);
        ivMore = view.findViewById(R.id.ivMore);

        btnClose.setOnClickListener(this);
        loadTheme();
        return view;
    }


    @Override
    public void loadTheme() {
        super.loadTheme();

        root.setBackgroundColor(QPApp.getApp().getThemeDescriber().color_background);

        // The four social icons get their images here, but no click listeners are set for them in
        // this class.
        Theme.load("ic_close.png", btnClose);
        Theme.load("ic_drawer_face.png", ivFacebook);
        Theme.load("ic_drawer_youtube.png", ivYoutube);
        Theme.load("ic_drawer_insta.png", ivInstagram);
        Theme.load("ic_drawer_more.png", ivMore);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnClose:
                // The instanceof check guards the cast, so in another host activity neither the
                // close call nor the event happens.
                if (getActivity() instanceof DrawerActivity) {
                    ((DrawerActivity) getActivity()).closeDrawer();
                    EventBus.getDefault().post(new CloseDrawerEvent());
                }
                break;
            default:
                break;
        }
    }
}
