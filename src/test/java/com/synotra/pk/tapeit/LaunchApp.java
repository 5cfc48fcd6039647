/*
 * Runs MainActivity once under Robolectric, prints every visible text in layout order and renders
 * the decor view into a PNG; it asserts nothing.
 */
package com.synotra.pk.tapeit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app in its host here, Robolectric, the way the launcher does: prints the texts on
 * screen and saves a picture of the window to target/tapeit.png. Not one of the tests; the README
 * gives its command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        View window = AppTestSupport.start().getWindow().getDecorView();
        for (String text : AppTestSupport.texts(window)) {
            System.out.println(text);
        }

        // The bitmap takes the laid-out window size, and createBitmap throws if either side is
        // zero, so the window must have been laid out by start.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The target folder must already exist, because FileOutputStream does not create it; the
        // quality of 100 is ignored for PNG.
        try (FileOutputStream out = new FileOutputStream("target/tapeit.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window saved to target/tapeit.png");
    }
}
