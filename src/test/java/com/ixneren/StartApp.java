/*
 * Launches the activity the manifest marks as launcher under Robolectric, prints its texts and
 * saves a picture of its window. start resolves the launch intent, builds the activity to resumed
 * and drains the main looper. It then walks the decor view with printTexts and compresses the
 * frame of the window to a PNG under target.
 */
package com.ixneren;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README: mvn -B -q test -Dtest=StartApp), not a test: the backend stand-in runs,
 * Init.initUrl points at it, and the manifest's launcher opens in Robolectric; its texts are
 * printed and its window is saved as target/start-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        // forName followed by asSubclass throws at once if the launcher class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs the tasks the activity posted during setup, so texts filled in afterwards are set
        // before printing and capture.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("backend stand-in at " + server.baseUrl());
        System.out.println("screen " + launcher.getName() + ":");
        View window = activity.getWindow().getDecorView();
        printTexts(window);
        Bitmap picture = frame(window);
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect; the relative path resolves
            // against the working directory.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window saved as " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // Depth-first walk: a visible TextView, including buttons and edit fields, prints its
        // text, or its hint when the text is empty. Groups are descended whatever their own
        // visibility.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("  " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
