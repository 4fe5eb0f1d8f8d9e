/*
 * Drives MainActivity under Robolectric through its drawer and back button to check four info
 * dialogs: the about text and its privacy link, the calibration clock with its QR code, the rating
 * prompt with RatingTracker's timing rules, and the two power-save hints. Each test builds its
 * activity with main(), which grants location, runs start-up and dismisses whatever start-up
 * showed, so ShadowDialog.getLatestDialog() afterwards is the dialog the test opened. Links are
 * checked by registering a viewer with handles() first and then reading the data of the next
 * started activity. The rating tests share the process's "stats" preferences and wipe them through
 * stats() before use.
 */
package com.valsara.geotrack.activity;

import static com.valsara.geotrack.activity.AppStartTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.valsara.geotrack.R;
import com.valsara.geotrack.activity.dialog.PowerSaveHint;
import com.valsara.geotrack.common.AppContextHolder;
import com.valsara.geotrack.util.RatingTracker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** About, the calibration clock, the rating prompt and the power-save hints. */
@RunWith(RobolectricTestRunner.class)
public class InfoDialogsTest {
    /**
     * Milliseconds in a day, 24 × 60 × 60 × 1000, used to backdate the rating timestamps.
     */
    private static final long DAY = 86_400_000L;
    private final Application app = RuntimeEnvironment.getApplication();

    /** Installs an app that answers VIEW for the uri, as a browser or the store does. */
    private void handles(String uri) {
        // Registers a resolvable activity for exactly this VIEW intent in the shadow package
        // manager, so the uri has an activity that answers it.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "viewer";
        info.activityInfo.name = "Viewer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    private MainActivity main() {
        // Granted before the activity is built, so the permission is already held at its first
        // check.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the main looper's posted work for 1 s of its clock, so start-up dialogs have
        // appeared before the loop below dismisses them.
        idle(1000);
        // the user closes what the start showed (billing answers unavailable here)
        for (Dialog dialog : ShadowDialog.getShownDialogs()) dialog.dismiss();
        return main;
    }

    private static void drawer(MainActivity main, int id) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        idle(1000);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutShowsTheVersionAndOpensThePrivacyPage() {
        handles("https://www.google.com");
        MainActivity main = main();
        drawer(main, R.id.nav_about);
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals("GeoTrack version 1.0\nA GPS trip recorder.", text(about, com.norrifen.smartalert.R.id.content_text));
        about.findViewById(com.norrifen.smartalert.R.id.neutral_button).performClick();
        // The neutral button starts a VIEW of the privacy page, read back as the next activity the
        // shadow recorded.
        assertEquals("https://policies.google.com/technologies/ads", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void calibrationShowsTheClockAsQrCodeInGmtAndLocalTimeEachSecond() throws Exception {
        // A zone 5:30 ahead of GMT makes the GMT and local lines differ, and the 24-hour setting
        // fixes the local format to the HH:mm:ss the loop builds.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        MainActivity main = main();
        drawer(main, R.id.nav_calib);
        Dialog clock = ShadowDialog.getLatestDialog();
        String shown = text(clock, R.id.gmtTime);
        for (int second = 0; second < 2; second++) {
            // A real second passes so the wall clock ticks, then the main looper runs the update
            // the dialog posted; now is read after both, so it falls in the second the dialog
            // shows.
            Thread.sleep(1000);
            idle(1000);
            long now = System.currentTimeMillis();
            SimpleDateFormat gmt = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
            assertEquals(gmt.format(new Date(now)), text(clock, R.id.gmtTime));
            assertEquals(new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date(now)), text(clock, R.id.localTime));
            // Java evaluates the first argument before the assignment in the second, so this
            // compares the previous second's text with the new one and keeps the new one for the
            // next round.
            assertNotEquals(shown, shown = text(clock, R.id.gmtTime));
            // the QR code holds the seconds since 2017-01-01 00:00 GMT
            Bitmap qr = ((BitmapDrawable) ((ImageView) clock.findViewById(R.id.barcode)).getDrawable()).getBitmap();
            // Copies the ARGB pixels out so ZXing can build a luminance source, binarize it and
            // decode the QR text.
            int[] pixels = new int[qr.getWidth() * qr.getHeight()];
            qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
            String code = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
            // The count is wrapped in angle brackets; for example now = 1483228890000 gives
            // 1483228890 − 1483228800 = 90, so "<90>".
            assertEquals("<" + (now / 1000 - 1483228800L) + ">", code);
        }
        clock.dismiss();
    }

    /** RatingTracker's store, in the context the app holds for the process. */
    private static SharedPreferences stats() {
        // Read through the context the app holds, so the test and RatingTracker use the same
        // preferences file; commit() writes synchronously, so the wipe is done before anything
        // reads.
        SharedPreferences stats = AppContextHolder.companion.getAppContextRef().get().getSharedPreferences("stats", Context.MODE_PRIVATE);
        // a fresh install (the tests of this class share one process)
        stats.edit().clear().commit();
        return stats;
    }

    @Test
    public void afterTenRecordingsAndAWeekLeavingTheAppAsksForARatingThatOpensTheStore() {
        handles(app.getString(R.string.store_uri_g));
        SharedPreferences stats = stats();
        // Ten recordings and a first run eight days back pass both bounds the next test pins down,
        // so leaving the app should prompt.
        for (int i = 0; i < 10; i++) RatingTracker.INSTANCE.incrementRecordingCount();
        stats.edit().putLong("firstRun", System.currentTimeMillis() - 8 * DAY).apply();
        MainActivity main = main();
        // Back on the main screen brings up the prompt; its positive button must open the store
        // link, mark the app rated and let the activity finish.
        main.onBackPressed();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("Rate GeoTrack", text(prompt, com.norrifen.smartalert.R.id.title_text));
        prompt.findViewById(com.norrifen.smartalert.R.id.positive_button).performClick();
        idle(100);
        assertEquals(app.getString(R.string.store_uri_g), shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(RatingTracker.INSTANCE.isRated());
        assertTrue(main.isFinishing());
    }

    @Test
    public void ratingPromptWaitsForTenRecordingsAWeekAndAMonthSinceItLastAsked() {
        SharedPreferences stats = stats();
        long now = System.currentTimeMillis();
        // Nine recordings with a first run one second past seven days is one recording short, so
        // no prompt; the tenth recording tips it.
        for (int i = 0; i < 9; i++) RatingTracker.INSTANCE.incrementRecordingCount();
        stats.edit().putLong("firstRun", now - 7 * DAY - 1000).apply();
        assertFalse(RatingTracker.INSTANCE.shouldShowPrompt());
        RatingTracker.INSTANCE.incrementRecordingCount();
        assertTrue(RatingTracker.INSTANCE.shouldShowPrompt());
        // Six days since the first run is too early even with ten recordings, so the week bound
        // lies between 6 days and 7 days plus 1 s.
        stats.edit().putLong("firstRun", now - 6 * DAY).apply();
        assertFalse(RatingTracker.INSTANCE.shouldShowPrompt());
        // With the week long past, a last ask 29 days back still blocks the prompt, while 31 days
        // back allows it.
        stats.edit().putLong("firstRun", now - 100 * DAY).putLong("lastAsk", now - 29 * DAY).apply();
        assertFalse(RatingTracker.INSTANCE.shouldShowPrompt());
        stats.edit().putLong("lastAsk", now - 31 * DAY).apply();
        assertTrue(RatingTracker.INSTANCE.shouldShowPrompt());
        // Suppressing blocks the prompt again, even though the test had left lastAsk 31 days back.
        RatingTracker.INSTANCE.suppressPrompt();
        assertFalse(RatingTracker.INSTANCE.shouldShowPrompt());
        // half a year after it last asked, "no thanks" and a rating are forgotten
        RatingTracker.INSTANCE.setRated(true);
        stats.edit().putLong("lastAsk", now - 181 * DAY).apply();
        assertTrue(RatingTracker.INSTANCE.shouldShowPrompt());
    }

    @Test
    public void powerSaveHintsShowUntilTheirDontShowBoxIsTicked() {
        MainActivity main = main();
        // The background hint is checked with battery saver off; the save-mode hint after the
        // shadow PowerManager reports saver on with GPS off while the screen is off, and
        // showHint() then shows that text instead.
        for (String hint : new String[] {"hintBackground", "hintSaveMode"}) {
            if (hint.equals("hintSaveMode")) {
                // battery saver on, with location limited while the screen is off
                shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
                shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setLocationPowerSaveMode(PowerManager.LOCATION_MODE_GPS_DISABLED_WHEN_SCREEN_OFF);
            }
            String message = app.getString(hint.equals("hintSaveMode") ? R.string.hintSaveMode : R.string.hintBackground);
            // Each hint shows twice: dismissed unticked it must come back, dismissed ticked it
            // must not.
            for (boolean tick : new boolean[] {false, true}) {
                new PowerSaveHint(main).showHint();
                idle(100);
                Dialog dialog = ShadowDialog.getLatestDialog();
                assertTrue(dialog.isShowing());
                assertEquals(message, text(dialog, com.norrifen.smartalert.R.id.content_text));
                if (tick) dialog.findViewById(com.norrifen.smartalert.R.id.dont_ask_again_chk).performClick();
                dialog.findViewById(com.norrifen.smartalert.R.id.positive_button).performClick();
                idle(100);
            }
            Dialog last = ShadowDialog.getLatestDialog();
            new PowerSaveHint(main).showHint();
            idle(100);
            // No new dialog means the latest one shown is still the one dismissed with the box
            // ticked.
            assertEquals(last, ShadowDialog.getLatestDialog());
        }
    }
}
