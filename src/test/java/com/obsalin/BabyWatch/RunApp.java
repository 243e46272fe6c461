/*
 * Launches the app from its first screen and builds each activity that screen starts, in turn,
 * until one starts nothing within the settle time. It then reports what the last screen shows,
 * including a dialog still up, and saves a drawing of its window.
 */
package com.obsalin.BabyWatch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obsalin.BabyWatch.UI.Setting.AppStartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (mvn -q test -Dtest=RunApp): starts the watch-service stand-in,
 * launches the launcher activity against it, follows the activities it starts until the app
 * settles, then prints the texts on screen and writes target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class RunApp {

    @Test
    public void run() throws Exception {
        System.out.println("Watch service on http://127.0.0.1:" + TestSupport.server().getPort());
        Activity activity = Robolectric.buildActivity(AppStartActivity.class).setup().visible().get();
        // There is one deadline for the whole chain, not one per screen. Once three seconds have
        // passed since launch, each later screen is checked once without waiting.
        final long settle = System.currentTimeMillis() + 3000;
        while (true) {
            final Activity current = activity;
            final Intent[] next = new Intent[1];
            // getNextStartedActivity consumes the intent, so it is kept in next[0] for use after
            // the wait. An array is used because the anonymous class can only read final locals.
            TestSupport.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    next[0] = shadowOf(current).getNextStartedActivity();
                    return next[0] != null || System.currentTimeMillis() > settle;
                }
            });
            if (next[0] == null) {
                break;
            }
            // The intent names its target class, which is loaded and built with that same intent
            // so its extras reach it.
            Class<? extends Activity> cls = Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(cls, next[0]).setup().visible().get();
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        }
        // Uses the decor view's laid-out size, set by the qualifiers above. NATIVE graphics mode
        // lets draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream("target/app-start.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Picture: target/app-start.png");
    }

    /**
     * Depth-first walk that skips any view that isn't VISIBLE, together with its whole subtree. It
     * prints only non-empty TextView texts, which include buttons.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
