package com.cisco.jabber.guest;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start: opens the app as the phone does, from the launcher or from a link
 * (-Dlink=jabberguest://server?uri=address&amp;name=name), lets -Dwait seconds pass (default 2),
 * taps each label of -Dtap (comma separated, -Dwait seconds after each), prints what the screen
 * shows and, with -Dshot=file.png, saves a picture of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void start() throws IOException {
        long wait = (long) (Double.parseDouble(System.getProperty("wait", "2")) * 1000);
        Activity screen = Phone.launch(System.getProperty("link"));
        Phone.advance(wait);
        String taps = System.getProperty("tap", "");
        for (String label : taps.isEmpty() ? new String[0] : taps.split(",")) {
            System.out.print(Phone.screen(screen));
            System.out.println("tap: " + label + (Phone.tap(screen, label.trim()) ? "" : " (not on screen)"));
            Phone.advance(wait);
            Activity next = Phone.follow(screen);
            if (next != null) {
                screen = next;
                Phone.advance(wait);
            }
        }
        System.out.print(Phone.screen(screen));
        String shot = System.getProperty("shot");
        if (shot != null) {
            View view = screen.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            try (FileOutputStream file = new FileOutputStream(shot)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
            }
        }
    }
}
