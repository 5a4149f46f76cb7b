/*
 * Drives the app under Robolectric on a fixed 360x640dp xhdpi screen and records what each screen
 * shows. A stack of activities mirrors the back stack: the splash is built first, then each
 * started intent that names a class is built and pushed, while intents without a component are
 * only logged. After a start or a tap, settle polls until the window's text stops changing; show
 * then writes that text, and that of any showing dialog, to screens.txt, and png saves numbered
 * pictures. The text writer is opened first and closed in finally, so a failed run still leaves
 * its partial log.
 */
package com.zenvevex.espnfantasylm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zenvevex.espnfantasylm.activity.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app (not part of the test suite; see the README): the application, the splash, the
 * bootstrap from the feed server and the main menu, then taps the views named by -Dtap (texts or
 * id names, comma-separated; "back" closes the screen). Each screen's shown text goes to
 * target/start/screens.txt and its picture to target/start/NN-Screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    private final File mOut = new File("target/start");
    private PrintWriter mText;
    /**
     * Counter for picture file names, incremented before use so the first picture is 01.
     */
    private int mShot;
    /**
     * The top of the stack is the current screen, which tap, settle and show read with peek.
     */
    private final Deque<Activity> mScreens = new ArrayDeque<Activity>();

    @Test
    public void start() throws Exception {
        mOut.mkdirs();
        mText = new PrintWriter(new File(mOut, "screens.txt"), "UTF-8");
        try {
            Screens.device();
            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            mScreens.push(splash);
            show(splash, null);
            // One second of idle time lets the splash move on, and nextStarted then gives the
            // intent it started.
            Screens.idleFor(Duration.ofSeconds(1));
            follow(Screens.nextStarted());
            // An empty -Dtap yields one empty token, which the length check skips; spaces around
            // names are trimmed.
            for (String tap : System.getProperty("tap", "").split(",")) {
                if (tap.trim().length() > 0) {
                    tap(tap.trim());
                }
            }
        } finally {
            mText.close();
        }
    }

    private void tap(String name) {
        mText.println(">> tap " + name);
        Activity screen = mScreens.peek();
        if (name.equals("back")) {
            screen.finish();
            mScreens.pop();
            show(mScreens.peek(), null);
            return;
        }
        // A showing dialog sits above the screen, so the view to tap is looked up in the dialog
        // first.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : screen.getWindow().getDecorView();
        View view = Screens.find(root, name);
        // A name that matches no view is logged and skipped instead of failing the run.
        if (view == null) {
            mText.println("   (no view " + name + ")");
            return;
        }
        Screens.tap(view);
        settle();
        // An activity started by the tap is followed; otherwise the same screen is shown again,
        // since its content may have changed.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null) {
            follow(next);
        } else {
            show(mScreens.peek(), null);
        }
    }

    /** Opens the started screen when it is the app's, else names what it opens. */
    @SuppressWarnings("unchecked")
    private void follow(Intent intent) throws RuntimeException {
        // An intent with no component, such as a link to open, is logged by action and data and is
        // not built.
        if (intent.getComponent() == null) {
            mText.println("== opens " + intent.getAction() + " " + intent.getDataString());
            return;
        }
        try {
            // The unchecked cast relies on the component naming an Activity subclass.
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(
                    intent.getComponent().getClassName());
            // Passing the intent lets the new screen read its extras.
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            mScreens.push(activity);
            settle();
            show(activity, intent);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Lets the screen fetch and draw until its text stays the same for a while. */
    private void settle() {
        String last = null;
        int same = 0;
        // Stops after 15 unchanged readings in a row or after 200 rounds. Each round idles 10 ms
        // of looper time and sleeps 30 ms of real time so that work on other threads can finish,
        // which gives at most about 200 × 40 ms = 8 s.
        for (int i = 0; i < 200 && same < 15; i++) {
            Screens.idleFor(Duration.ofMillis(10));
            String now = Screens.text(mScreens.peek().getWindow().getDecorView());
            // Any change resets the count to 0, and the first reading never equals the initial
            // null.
            same = now.equals(last) ? same + 1 : 0;
            last = now;
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early.
                return;
            }
        }
    }

    private void show(Activity activity, Intent intent) {
        String name = activity.getClass().getSimpleName();
        // The url extra, when present, is appended to the screen's header line.
        mText.println("== " + name + (intent != null && intent.getStringExtra("url") != null
                ? " " + intent.getStringExtra("url") : ""));
        mText.print(Screens.text(activity.getWindow().getDecorView()));
        png(activity.getWindow().getDecorView(), name);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            mText.println("-- dialog");
            mText.print(Screens.text(dialog.getWindow().getDecorView()));
            png(dialog.getWindow().getDecorView(), name + "-dialog");
        }
        mText.flush();
    }

    private void png(View view, String name) {
        // A view that has not been laid out has no size and gets no picture, since createBitmap
        // rejects a zero width or height.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // For example, the third picture, taken of MainMenuActivity, becomes
        // 03-MainMenuActivity.png.
        File file = new File(mOut, String.format("%02d-%s.png", ++mShot, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        mText.println("   picture " + file.getPath());
    }
}
