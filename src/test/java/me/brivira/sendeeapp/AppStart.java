package me.brivira.sendeeapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import me.brivira.sendeeapp.activity.ThemeLoaderActivity;

/**
 * The start (README): the stand-in server up, the app pointed at it, the launcher run with the
 * permissions it asks for granted; every screen it reaches is printed and saved as a PNG under
 * target/screens/. Not a test: surefire runs it only when named (-Dtest=AppStart).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart extends AppTest {

    @Test
    public void start() throws Exception {
        System.out.println("Server: " + server.baseUrl());
        File folder = new File("target/screens");
        folder.mkdirs();
        Activity screen = launch(ThemeLoaderActivity.class,
                new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), ThemeLoaderActivity.class));
        grantRequestedPermissions(screen);
        for (int n = 1; screen != null && n <= 10; n++) {
            Intent next = null;
            long rest = System.currentTimeMillis() + 10000;
            while (next == null && System.currentTimeMillis() < rest) {
                idle();
                next = nextStarted();
                Thread.sleep(10);
            }
            save(screen, new File(folder, n + "-" + screen.getClass().getSimpleName() + ".png"));
            screen = next == null || next.getComponent() == null ? null
                    : launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        }
    }

    private void save(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap)); // starts the images' cross-fades, timed from their first frame
        for (int i = 0; i < 4; i++) {
            idle();
        }
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + activity.getClass().getName() + " -> " + file);
    }
}
