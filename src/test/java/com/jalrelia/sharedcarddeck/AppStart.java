/*
 * Starts the app through AppHarness with Bluetooth on. It prints each visible non-empty text view
 * and each menu item, marking the disabled ones, and saves a PNG of the whole window.
 */
package com.jalrelia.sharedcarddeck;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start (README): MainActivity launched under Robolectric as the system launches it,
 * with the Bluetooth adapter on; prints what the screen shows and saves it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws IOException {
        MainActivity activity = AppHarness.start(true);
        View screen = activity.getWindow().getDecorView();

        System.out.println("Title: " + activity.getTitle());
        print(screen);
        // The activity's menu is read from its private field myMenu.
        Menu menu = ReflectionHelpers.getField(activity, "myMenu");
        for (int i = 0; i < menu.size(); i++)
            System.out.println("Menu: " + menu.getItem(i).getTitle() + (menu.getItem(i).isEnabled() ? "" : " (disabled)"));

        // The bitmap takes the decor view's laid-out size, which needs the layout that
        // AppHarness.start ran through idle.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory, relative to the working directory, must already exist or
        // FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/start.png");
    }

    private static void print(View view) {
        // Hidden views and empty texts are skipped, and groups are walked depth first, children in
        // order.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
