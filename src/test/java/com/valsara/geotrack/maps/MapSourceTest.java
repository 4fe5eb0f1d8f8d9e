package com.valsara.geotrack.maps;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valsara.geotrack.common.AppContextHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Own class: MapSourceManager's state and preference listeners live once per JVM. */
@RunWith(RobolectricTestRunner.class)
public class MapSourceTest {

    @Test
    public void tilesTakeTheNewMagnificationAndTheNewSourcesDensityAtOnce() {
        Application app = RuntimeEnvironment.getApplication();
        AppContextHolder.companion.getOrCreate(app);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("listMapSource", "Mapnik").commit();
        MapSourceManager maps = MapSourceManager.INSTANCE;
        // Automatic magnification on a 160 dpi screen: 256 px tiles
        assertEquals(256 * 1024.0, maps.applyScale(10), 0.0);

        prefs.edit().putString("listMagnification", "200").commit();
        assertEquals(512 * 1024.0, maps.applyScale(10), 0.0);

        // Google keeps the raw density whatever the magnification, and starts at its minimum zoom 2
        prefs.edit().putString("listMapSource", "Google").commit();
        assertEquals(256 * 4.0, maps.applyScale(2), 0.0);
    }
}
