/*
 * Checks that switching the map source to Google and then back to Mapnik, before the 300 ms fade
 * has finished, leaves the own map fully shown. Robolectric's choreographer is paused, so the idle
 * helper moves the main looper on in 10 ms steps and the fade advances frame by frame. The test
 * borrows MapViewSwitcherTest's HostActivity and MapTab. Tile requests go to a local TileServer
 * through a system property, which the finally block clears.
 */
package com.valsara.geotrack.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.valsara.geotrack.common.AppContextHolder;
import com.valsara.tileserver.TileServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

/** Own class: frames are paused here, so the map's fades take their 300 ms. */
@RunWith(RobolectricTestRunner.class)
public class MapSwitchBackTest {

    /** In frame-sized steps: a paused frame runs once per idle call. */
    private static void idle(long millis) {
        // Runs one idleFor call for each started 10 ms, so amounts that are not multiples of 10
        // round up. For example, 150 gives 15 calls, and 155 gives 16 calls, which is 160 ms.
        for (long step = 0; step < millis; step += 10) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    @Test
    public void backToTheOwnMapWhileTheFadeToGoogleRunsKeepsItShown() throws Exception {
        // Paused before any view is built, so every frame the fades ask for waits until idle
        // advances the looper's clock.
        ShadowChoreographer.setPaused(true);
        Application app = RuntimeEnvironment.getApplication();
        AppContextHolder.companion.getOrCreate(app);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("listMapSource", "Mapnik").commit();
        // The server is closed when the try block ends. The property is set before the activity
        // exists, so every tile fetch is aimed at this server.
        try (TileServer server = new TileServer()) {
            System.setProperty(TileServer.HOST_PROPERTY, server.baseUrl());
            MapViewSwitcherTest.HostActivity activity = Robolectric.buildActivity(MapViewSwitcherTest.HostActivity.class).setup().get();
            MapViewSwitcherTest.MapTab tab = new MapViewSwitcherTest.MapTab();
            activity.getSupportFragmentManager().beginTransaction().add(android.R.id.custom, tab).commitNow();
            tab.switcher.setActive(true);
            // One second, well past the 300 ms fade, lets the own map settle fully shown before
            // the switch.
            idle(1000);

            prefs.edit().putString("listMapSource", "Google").commit();
            // 150 ms is half of the 300 ms fade, so the assertion below needs the own map's
            // container caught mid-fade: alpha strictly between 0 and 1.
            idle(150);
            assertTrue(tab.osmContainer.getAlpha() > 0f && tab.osmContainer.getAlpha() < 1f);
            // Switching back here reverses a fade that is still running, which is the case under
            // test.
            prefs.edit().putString("listMapSource", "Mapnik").commit();
            idle(1000);
            // After another second, well past any fade, the container must be visible and fully
            // opaque, not left hidden by the interrupted fade out.
            assertEquals(View.VISIBLE, tab.osmContainer.getVisibility());
            assertEquals(1f, tab.osmContainer.getAlpha(), 0f);
        } finally {
            // Cleared even on failure, so later tests in the same JVM do not pick up this server's
            // address.
            System.clearProperty(TileServer.HOST_PROPERTY);
        }
    }
}
