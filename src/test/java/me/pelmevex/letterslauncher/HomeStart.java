/*
 * Starts home the way the tests do, draws its whole decor view over a solid fill into an ARGB
 * bitmap of the same size, saves it as a PNG and prints the shown texts joined by spaces.
 */
package me.pelmevex.letterslauncher;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start command (see README): starts the home screen as Android does, writes
 * target/home.png and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeStart {
    @Test
    public void start() throws IOException {
        Activity home = Host.startHome().get();
        View screen = home.getWindow().getDecorView();
        // The decor view has been laid out by setup, so its size follows from the configured
        // screen; a zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The system draws the wallpaper behind the launcher's transparent window.
        canvas.drawColor(0xFF37474F);
        screen.draw(canvas);
        // The path is relative to the working directory, so its target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Home screen texts: " + String.join(" ", Host.texts(screen)));
    }
}
