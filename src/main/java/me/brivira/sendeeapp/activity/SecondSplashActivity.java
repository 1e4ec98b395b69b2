/*
 * Shows a full-screen splash image, loaded with Glide, before MainActivity: the user's VIP splash
 * if they have one, otherwise the theme's splash image. Tapping the image opens MainActivity and
 * passes the "registration" extra on. For the VIP image, the progress overlay stays up until the
 * picture is ready, and a failed load skips straight to MainActivity. For the theme image, the
 * overlay is hidden at once and a failed load simply leaves the view as it is.
 */
package me.brivira.sendeeapp.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import me.brivira.sendeeapp.QPApp;
import me.brivira.sendeeapp.R;

public class SecondSplashActivity extends BaseActivity {

    private ImageView ivBackground;
    private boolean registration;
    private FrameLayout progressbarContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_second_splash);

        ivBackground = findViewById(R.id.ivBackground);
        progressbarContainer = findViewById(R.id.progressbarContainer);
        progressbarContainer.setVisibility(View.VISIBLE);

        // Defaults to false when the extra is absent, and is passed to MainActivity unchanged by
        // every path.
        registration = getIntent().getBooleanExtra("registration", false);

        if (QPApp.getApp().getCurrentUser().hasVipSplash()) {

            Glide
                    .with(this)
                    .load(QPApp.getApp().getCurrentUser().getVipSplashImageUrl())
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .centerCrop()
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            startActivity(new Intent(SecondSplashActivity.this, MainActivity.class).putExtra("registration", registration));
                            finish();
                            // Returning false lets Glide go on with its normal failure handling on
                            // the target, although the activity is already finishing.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // Hides the overlay only once the VIP image is ready; Glide still sets
                            // the image because false is returned.
                            progressbarContainer.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(ivBackground);
        } else {
            // The theme image has no listener, so the overlay is hidden before loading starts.
            progressbarContainer.setVisibility(View.GONE);
            Glide
                    .with(this)
                    .load(QPApp.getApp().getThemeDescriber().getMySplashImageUrl())
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .centerCrop()
                    .into(ivBackground);
        }

        // The tap listener is set on every path, so a tap also moves on while the VIP image is
        // still loading.
        ivBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SecondSplashActivity.this, MainActivity.class);
                intent.putExtra("registration", registration);
                startActivity(intent);
                finish();
            }
        });
    }
}
