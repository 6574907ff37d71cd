/*
 * Builds MainActivity, runs one second of its posted work, draws the decor view into a bitmap and
 * writes the bitmap out as a PNG, then prints the file's path. The native graphics mode makes
 * drawing produce real pixels. Nothing is asserted, so a thrown exception is the only way this
 * fails.
 */
package uk.co.obdara.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import uk.co.obdara.stubs.AndroidKeyStoreStandIn;

/**
 * The start, not a test: runs MainActivity in its host, Robolectric, as a device would (create,
 * start, resume), lets it settle and saves what shows as target/obdara-start.png.
 * Run it with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test public void start() throws Exception {
        // Called before the activity is built, so whatever it installs is in place from onCreate
        // on.
        AndroidKeyStoreStandIn.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // One second of looper time lets delayed work and the first animation frames run before
        // the picture is taken.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size after layout; a zero width or height would make
        // createBitmap throw.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        File file = new File("target/obdara-start.png").getAbsoluteFile();
        try (OutputStream output = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("ObdaRa is running; its screen is saved at " + file);
    }
}
