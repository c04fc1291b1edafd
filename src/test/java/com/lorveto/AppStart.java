/*
 * Produces a picture of the list screen as it stands once startup has finished. It is drawn in
 * Robolectric's native graphics mode, so the PNG holds rendered pixels.
 */
package com.lorveto;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * The host's part of a start: Robolectric creates the manifest's application (UIApplication),
 * starts MainActivity, lets the 4-second start run out and saves the screen to target/main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Five seconds of main-looper time outlast the four-second start, so delayed tasks posted
        // during start have run before drawing.
        shadowOf(getMainLooper()).idleFor(5, TimeUnit.SECONDS);

        View screen = activity.getWindow().getDecorView();
        // Sized to the laid-out decor view, so draw paints the whole window hierarchy into it.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory; try-with-resources closes the file even
        // if compress throws.
        try (FileOutputStream out = new FileOutputStream("target/main.png")) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
