/*
 * Launches the soundboard screen with Robolectric's native graphics and prints its action bar
 * title and each row's text, numbered from 1. It then draws the whole window into an ARGB_8888
 * bitmap and writes it out as a PNG. It waits for the rows before printing, since the list fills
 * after launch.
 */
package com.evretec.slapping.sounds;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the soundboard as Android would, prints what its screen shows and writes a screenshot to
 * target/soundboard.png. It is the README's start command, not a test: `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SoundboardExample {

    @Test
    public void start() throws Exception {
        DeviceHost.setUp();
        Audio366367 screen = DeviceHost.launch(Audio366367.class).get();

        RecyclerView list = screen.findViewById(R.id.recycler);
        // The wait of up to 10000 ms is not asserted, so a list that stays empty prints no rows
        // rather than failing.
        DeviceHost.runUntil(() -> list.getChildCount() > 0, 10000);

        System.out.println("Screen: " + screen.getSupportActionBar().getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + (i + 1) + ". " + ((TextView) list.getChildAt(i)).getText());
        }

        View window = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's size, so the screenshot covers the whole window,
        // action bar included. The quality of 100 has no effect for lossless PNG.
        Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screenshot));
        // The relative path resolves against the working directory, which must already contain a
        // target folder for the stream to open.
        File file = new File("target/soundboard.png");
        try (OutputStream out = new FileOutputStream(file)) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
