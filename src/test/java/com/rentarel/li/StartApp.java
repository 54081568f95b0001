/*
 * Drives the app under Robolectric with native graphics, so drawing yields real pixels. start
 * builds MainActivity from a launcher intent and snapshots it. It then reads the next activity
 * that MainActivity started and, if there is one, builds that activity from the same intent and
 * snapshots it too. save flushes the main looper, lays the window out at a fixed 1080x1920 frame
 * and writes it as a PNG.
 */
package com.rentarel.li;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command, not a test: launches MainActivity as a launcher tap does, then the
 * activity it asks for, if any, and saves a PNG of each screen in target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.rentarel.li", MainActivity.class.getName());
        Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        save(main);
        // This is null when MainActivity started nothing during setup; only one screen is saved
        // then.
        Intent next = shadowOf(main).getNextStartedActivity();
        if (next != null) {
            // The class name is loaded by reflection and narrowed with asSubclass so it can be
            // passed to buildActivity; a non-Activity class throws ClassCastException here.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            save(Robolectric.buildActivity(type, next).setup().get());
        }
    }

    private static void save(Activity activity) throws Exception {
        // Idling first runs work posted to the main looper, so views it adds are in place before
        // drawing.
        shadowOf(Looper.getMainLooper()).idle();
        View view = activity.getWindow().getDecorView();
        // Measure and layout are forced to exactly the bitmap's size, so the drawn frame and the
        // PNG match pixel for pixel.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and a second save of the same activity
        // class overwrites the first file.
        File file = new File("target/screens/" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
    }
}
