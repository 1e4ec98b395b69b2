/*
 * Base for screens built around a DrawerLayout. Subclasses name the layout through
 * getDrawerLayoutResId, and it must contain drawer_layout and nav_view. The navigation view is
 * stretched to the display width. Back first closes an open drawer and only otherwise leaves the
 * screen.
 */
package me.brivira.sendeeapp.activity;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import me.brivira.sendeeapp.R;

public abstract class DrawerActivity extends BaseActivity{

    protected DrawerLayout drawer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getDrawerLayoutResId());

        drawer = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams)navigationView.getLayoutParams();
        // Width in pixels from the display metrics, so the drawer is as wide as the screen.
        params.width = displaymetrics.widthPixels;
        navigationView.setLayoutParams(params);
    }

    @Override
    public void onBackPressed() {
        if(!closeDrawer())
            super.onBackPressed();
    }

    /**
     * Returns true only when it actually opened the drawer; if the end drawer is already open, it
     * returns false.
     */
    public boolean openRightDrawer(){
        if(!drawer.isDrawerOpen(Gravity.END)) {
            drawer.openDrawer(Gravity.END);
            return true;
        }
        return false;
    }

    public boolean openLeftDrawer(){
        if(!drawer.isDrawerOpen(Gravity.START)) {
            drawer.openDrawer(Gravity.START);
            return true;
        }
        return false;
    }

    public boolean closeDrawer(){
        // The start side is checked first; the return value tells onBackPressed whether back was
        // used up.
        if(drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
            return true;
        } else if(drawer.isDrawerOpen(Gravity.END)){
            drawer.closeDrawer(Gravity.END);
            return true;
        }
        return false;
    }

    public boolean isDrawerOpen(){
        // Reports the end drawer only, so an open start drawer still returns false.
        return drawer.isDrawerOpen(Gravity.END);
    }

    public abstract int getDrawerLayoutResId();
}
