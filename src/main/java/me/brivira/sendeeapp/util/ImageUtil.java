package me.brivira.sendeeapp.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import me.brivira.sendeeapp.FolderManager;

public class ImageUtil {

    /**
     * Writes the bitmap as a PNG into the temp folder. Returns its file:// Uri, or null when there
     * is no bitmap or the file cannot be written.
     */
    public static Uri storeImage(Context context, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        File file = new File(getTempFolder(context), System.currentTimeMillis() + ".png");
        if (!write(bitmap, Bitmap.CompressFormat.PNG, file)) {
            return null;
        }
        return Uri.fromFile(file);
    }

    /**
     * Scales the image down so that its longer side is at most maxSize pixels and writes it as a
     * JPEG into the temp folder. A smaller image is only re-encoded. The original file is
     * returned when it cannot be decoded or the copy cannot be written.
     */
    public static File resize(Context context, File file, int maxSize) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap == null) {
            return file;
        }
        int longerSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longerSide > maxSize) {
            float scale = (float) maxSize / longerSide;
            bitmap = Bitmap.createScaledBitmap(bitmap,
                    Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        File resized = new File(getTempFolder(context), System.currentTimeMillis() + "_resized.jpg");
        return write(bitmap, Bitmap.CompressFormat.JPEG, resized) ? resized : file;
    }

    /**
     * Returns a copy in which every pixel whose red, green and blue values all lie within their
     * ranges (bounds included) becomes newColor. For example 90..256 on all three channels with
     * newColor 0 makes the light pixels transparent.
     */
    public static Bitmap replaceIntervalColor(Bitmap bitmap, int redMin, int redMax, int greenMin, int greenMax,
                                              int blueMin, int blueMax, int newColor) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int red = Color.red(pixels[i]);
            int green = Color.green(pixels[i]);
            int blue = Color.blue(pixels[i]);
            if (red >= redMin && red <= redMax
                    && green >= greenMin && green <= greenMax
                    && blue >= blueMin && blue <= blueMax) {
                pixels[i] = newColor;
            }
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * PNG bytes in Base64, so a bitmap can be stored as a String.
     */
    public static String encodeTobase64(Bitmap bitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);
    }

    public static Bitmap decodeBase64(String input) {
        byte[] bytes = Base64.decode(input, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private static File getTempFolder(Context context) {
        File folder = new File(FolderManager.getTempFolderPath(context));
        folder.mkdirs();
        return folder;
    }

    private static boolean write(Bitmap bitmap, Bitmap.CompressFormat format, File file) {
        try {
            OutputStream out = new FileOutputStream(file);
            bitmap.compress(format, 90, out);
            out.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
