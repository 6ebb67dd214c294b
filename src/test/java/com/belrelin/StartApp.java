/*
 * Launches the app once and reports what it shows. It idles until every visible image has a
 * drawable or 100 rounds pass. It then prints the visible texts of the window and of any dialog
 * still showing, and draws the decor view into a bitmap saved as PNG. NATIVE graphics mode gives
 * draw real pixels, and the qualifiers fix a 360 by 640 dp screen.
 */
package com.belrelin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command, mvn test -Dtest=StartApp: under Robolectric, the host here, it signs in the
 * demo user alice, launches MainActivity, prints the texts on the screen and writes the window to
 * target/belrelin.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The uid system property picks another demo user.
        Demo.signIn(System.getProperty("uid", "alice"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View window = activity.getWindow().getDecorView();
        // Each round runs a second of looper time, then sleeps 50 ms of real time so work on other
        // threads can post back. After 100 rounds it goes on with whatever has loaded.
        for (int i = 0; i < 100 && !imagesShown(window); i++) {
            Demo.idle();
            Thread.sleep(50);
        }
        System.out.println("== screen");
        printTexts(window);
        Dialog popup = ShadowDialog.getLatestDialog();
        if (popup != null && popup.isShowing()) {
            System.out.println("== popup");
            printTexts(popup.getWindow().getDecorView());
        }
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // target must already exist, or FileOutputStream throws.
        try (OutputStream out = new FileOutputStream("target/belrelin.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== window written to target/belrelin.png");
    }

    /**
     * A node passes when it is not an ImageView, is hidden, or has a drawable; any failing child
     * fails the whole tree.
     */
    private static boolean imagesShown(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (!imagesShown(((ViewGroup) view).getChildAt(i))) {
                    return false;
                }
            }
        }
        return !(view instanceof ImageView) || !view.isShown() || ((ImageView) view).getDrawable() != null;
    }

    private static void printTexts(View view) {
        // Buttons are TextViews too, so their labels print; the order follows the view tree depth
        // first.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
