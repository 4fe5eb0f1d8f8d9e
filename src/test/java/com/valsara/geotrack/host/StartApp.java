/*
 * Walks through the app's first screens as a user would and captures each one. The launch intent
 * from the package manager starts the splash. Up to three dialogs on it are photographed and
 * answered with the first yes-type button found. The activity the splash then starts is built as
 * the main screen, and its three pager pages and drawer are photographed in turn. Each capture
 * prints the shown texts and saves a PNG named with a step number, so the files sort in order.
 */
package com.valsara.geotrack.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.valsara.geotrack.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * The start command (README): not a test. Under Robolectric with native graphics it starts the app
 * from its manifest's launcher activity, lets the splash and consent steps pass as a user would,
 * reaches the main screen and shows its tabs and drawer; for each screen it prints the visible
 * texts and writes a screenshot to target/screens/. Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    /**
     * The path is relative to the working directory of the test run.
     */
    private final File screens = new File("target/screens");

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = start(launch);
        screen(splash, "1-splash");

        // a dialog on the splash (no-GPS warning, consent): answer it as a user would
        for (int i = 0; i < 3; i++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog == null || !dialog.isShowing()) break;
            screen(dialog.getWindow().getDecorView(), "2-splash-dialog-" + i);
            // The consent button is tried first, then the platform dialog's positive button, then
            // the app's own alert button.
            View yes = dialog.findViewById(com.norrifen.ads.R.id.btnConsentYes);
            if (yes == null) yes = dialog.findViewById(android.R.id.button1);
            if (yes == null) yes = dialog.findViewById(com.norrifen.smartalert.R.id.positive_button);
            if (yes == null) break;
            yes.performClick();
            idle(1500);
        }
        // Gives the splash time to start the next activity.
        idle(2500);
        // Robolectric does not launch a started activity by itself, so the intent is read here and
        // built below.
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (next == null) throw new AssertionError("the splash screen did not open the main screen");
        Activity main = start(next);
        idle(1000);
        screen(main, "3-main-map");

        ViewPager pager = main.findViewById(R.id.viewPager);
        pager.setCurrentItem(1, false);
        idle(500);
        screen(main, "4-main-stats");
        pager.setCurrentItem(2, false);
        idle(500);
        screen(main, "5-main-trips");

        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        idle(500);
        screen(main, "6-drawer");
    }

    private Activity start(Intent intent) throws ClassNotFoundException {
        // The intent's component names the activity class, so the splash and the main screen are
        // both built from their intents.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start and resume, then makes the activity visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void screen(Activity activity, String name) throws IOException {
        screen(activity.getWindow().getDecorView(), name);
    }

    private void screen(View root, String name) throws IOException {
        System.out.println("== " + name);
        printTexts(root);
        screens.mkdirs();
        // The size is at least 1 by 1, because a bitmap cannot be created with a zero size, as for
        // a view not yet laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(screens, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   -> " + file);
    }

    private static void printTexts(View view) {
        // A hidden view hides its whole subtree, so the recursion stops there.
        if (!view.isShown()) return;
        // A text view prints only if some part of it is on screen and its text is not empty.
        if (view instanceof TextView && view.getGlobalVisibleRect(new Rect())) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) System.out.println("   " + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first in child order, so the texts print in the order of the layout tree.
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
