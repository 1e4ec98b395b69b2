/*
 * Loads theme image files from local theme folders into views using Glide. getFile locates each
 * image as a file named captionImageName inside the folder that FolderManager resolves for a theme
 * id and sub-theme name. The short overloads use the current user's selected theme and sub-theme,
 * or DEFAULT_THEME with "dark" when QPApp has no user, and then call the full overloads. preload
 * warms Glide's cache, while load puts the image into an ImageView or sets it as a TextView's top
 * drawable.
 */
package me.brivira.sendeeapp.themes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;

import me.brivira.sendeeapp.FolderManager;
import me.brivira.sendeeapp.QPApp;

public abstract class Theme {

    public static final String DEFAULT_SUBTHEME_NAME = "dark";

    /**
     * Fallback used whenever QPApp has no current user; its id selects the theme folder.
     */
    public static final me.brivira.sendeeapp.model.Theme DEFAULT_THEME =
        new me.brivira.sendeeapp.model.Theme(0L, "DEFAULT DESIGN", true, false);

    /**
     * Whenever a current user exists, getSelectedTheme must return non-null, because its id is
     * read with no null check.
     */
    public static void preload(final Context context, final String captionImageName) {
        if (QPApp.getApp().getCurrentUser() != null) {
            Theme.preload(
                context,
                QPApp.getApp().getCurrentUser().getSelectedTheme().getThemeId(),
                QPApp.getApp().getCurrentUser().getSelectedSubThemeName(),
                captionImageName
            );
        } else {
            Theme.preload(
                context,
                Theme.DEFAULT_THEME.getThemeId(),
                Theme.DEFAULT_SUBTHEME_NAME,
                captionImageName
            );
        }
    }

    /**
     * Starts a Glide load with no target, so a later load of the same file can come from cache.
     */
    public static void preload(Context context, long themeId, String subThemeName, String captionImageName) {
        Glide.with(context)
                .load(Uri.fromFile(Theme.getFile(context, themeId, subThemeName, captionImageName)))
                .preload();
    }

    /**
     * Same user-or-default choice as preload. For example, with no user it loads the "dark" folder
     * of DEFAULT_THEME's id.
     */
    public static void load(String captionImageName, ImageView imageView) {
        if (QPApp.getApp().getCurrentUser() != null) {
            Theme.load(
                    QPApp.getApp().getCurrentUser().getSelectedTheme().getThemeId(),
                    QPApp.getApp().getCurrentUser().getSelectedSubThemeName(),
                    captionImageName,
                    imageView
            );
        } else {
            Theme.load(
                    Theme.DEFAULT_THEME.getThemeId(),
                    Theme.DEFAULT_SUBTHEME_NAME,
                    captionImageName,
                    imageView
            );
        }
    }

    /**
     * The image fades in over 300 ms. Glide ties the request to the view's context, and a later
     * load into the same view replaces this one.
     */
    public static void load(long themeId, String subThemeName, String captionImageName, ImageView imageView) {
        Glide.with(imageView.getContext())
                .load(Uri.fromFile(Theme.getFile(imageView.getContext(), themeId, subThemeName, captionImageName)))
                .transition(DrawableTransitionOptions.withCrossFade(300))
                .into(imageView);
    }

    public static void load(String captionImageName, final TextView textView) {
        if (QPApp.getApp().getCurrentUser() != null) {
            Theme.load(
                    QPApp.getApp().getCurrentUser().getSelectedTheme().getThemeId(),
                    QPApp.getApp().getCurrentUser().getSelectedSubThemeName(),
                    captionImageName,
                    textView
            );
        } else {
            Theme.load(
                    Theme.DEFAULT_THEME.getThemeId(),
                    Theme.DEFAULT_SUBTHEME_NAME,
                    captionImageName,
                    textView
            );
        }
    }

    /**
     * Decoded as a Bitmap so it can be wrapped in a BitmapDrawable for the text view's drawable
     * slot.
     */
    public static void load(long themeId, String subThemeName, String captionImageName, final TextView textView) {
        Glide.with(textView.getContext())
                .asBitmap()
                .load(Uri.fromFile(Theme.getFile(textView.getContext(), themeId, subThemeName, captionImageName)))
                .transition(BitmapTransitionOptions.withCrossFade(300))
                .into(new SimpleTarget<Bitmap>() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> glideAnimation) {
                        // Puts the image in the top slot at its intrinsic size and clears the
                        // left, right and bottom drawables.
                        textView.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(textView.getResources(), resource), null, null);
                    }
                });
    }

    /**
     * Builds the path without checking that it exists. For theme id 0, "dark" and "ic_menu.png",
     * the result is ic_menu.png inside FolderManager's folder for 0 and "dark". A missing file
     * only shows up when Glide fails to load it.
     */
    public static File getFile(final Context context, long themeId, String subThemeName, final String captionImageName) {
        return new File(FolderManager.getThemeFolderPath(context, themeId, subThemeName), captionImageName);
    }
}
