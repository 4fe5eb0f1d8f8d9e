/*
 * Drives the launcher path with the main looper paused. idle moves looper time forward by a given
 * number of milliseconds, so the timed steps (consent dialog, splash delay) run only when the test
 * asks. The first test stores two trips, one with its pending flag cleared, then goes splash,
 * consent, MainActivity and checks the tab titles. The second test checks that pausing and
 * resuming the splash starts MainActivity only once.
 */
package com.valsara.geotrack.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.google.android.material.tabs.TabLayout;
import com.norrifen.ads.AdHostActivity;
import com.valsara.geotrack.R;
import com.valsara.geotrack.trip.bdd.TripBddManager;
import com.valsara.geotrack.trip.bdd.TripBddManagerKt;
import com.valsara.geotrack.trip.beans.TripRecord;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The app starts from its launcher: splash, consent, then the main screen after 2 s. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Also used by DrawerTest through a static import.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void launcherPassesSplashAndConsentThenMainShowsTabsWithTripCounts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TripBddManager bdd = TripBddManagerKt.getTripBddManager(app);
        bdd.insertTrip(new TripRecord(-1));
        TripRecord hidden = new TripRecord(-1);
        hidden.setPending(false);
        bdd.insertTrip(hidden);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // The consent dialog is showing 500 ms after setup.
        idle(500);
        Dialog consent = ShadowDialog.getLatestDialog();
        consent.findViewById(com.norrifen.ads.R.id.btnConsentYes).performClick();
        idle(1500);
        // The timing is bracketed: 1500 ms after the consent click nothing has started yet, and
        // 3500 ms after it MainActivity has started.
        assertNull(shadowOf(splash).getNextStartedActivity());
        idle(2000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TabLayout tabs = main.findViewById(R.id.tabs);
        // The trips tab counts both stored trips while the stats tab counts one. The test polls
        // because the counts only appear after the looper runs.
        AdHostActivity.idleUntil(() -> "Trips (2)".equals(String.valueOf(tabs.getTabAt(2).getText())));
        assertEquals(3, tabs.getTabCount());
        assertEquals("Map", tabs.getTabAt(0).getText().toString());
        assertEquals("Stats (1)", tabs.getTabAt(1).getText().toString());
    }

    @Test
    public void splashPausedAndResumedWithinTheDelayOpensMainOnce() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        idle(500);
        ShadowDialog.getLatestDialog().findViewById(com.norrifen.ads.R.id.btnConsentYes).performClick();
        idle(1000);
        // Pausing and resuming 1000 ms after consent still ends with one MainActivity start; the
        // second getNextStartedActivity returns null.
        splash.pause().resume();
        idle(2500);
        assertEquals(MainActivity.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }
}
