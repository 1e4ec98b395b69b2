package me.brivira.sendeeapp.glide;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the loaded bitmap as a PNG to the given file. A subclass that overrides
 * onResourceReady calls super first, so the file is written before it is read.
 */
public class FileTarget extends CustomTarget<Bitmap> {

    private File file;

    public FileTarget(File file, int width, int height) {
        super(width, height);
        this.file = file;
    }

    /**
     * A failed write is only logged; the file may then be missing or partial.
     */
    @Override
    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
        try {
            OutputStream out = new FileOutputStream(file);
            resource.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoadCleared(@Nullable Drawable placeholder) {
    }
}
