/*
 * Checks that the distance, speed and altitude units picked in the settings reach the main
 * activity's status panel, trips list and stats card. The test fakes a device with location
 * permissions, a step counter, a rotation-vector sensor and an enabled GPS provider, stores one
 * trip and sends one fix. It reads the shown values in kilometres and metres, changes all three
 * units through SettingsTest.choose, resumes the main activity and reads the same views again in
 * miles, mph and feet.
 */
package com.valsara.geotrack.activity;

import static com.valsara.geotrack.activity.AppStartTest.idle;
import static com.valsara.geotrack.activity.SettingsTest.choose;
import static com.valsara.geotrack.activity.SettingsTest.pref;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.norrifen.ads.AdHostActivity;
import com.valsara.geotrack.R;
import com.valsara.geotrack.activity.ads.StatFragment;
import com.valsara.geotrack.activity.ads.TripsFragment;
import com.valsara.geotrack.host.TripsHost;
import com.valsara.geotrack.host.BoundServices;
import com.valsara.geotrack.trip.bdd.TripBddManagerKt;
import com.valsara.geotrack.trip.beans.TripRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

/** Units chosen in the settings screen, on a device with GPS, compass and step counter. */
@RunWith(RobolectricTestRunner.class)
public class SettingsUnitsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static RecyclerView tripList(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Only the first TripsFragment among the activity's fragments is used; its list is
            // looked up in the fragment's root view.
            if (f instanceof TripsFragment) return f.getView().findViewById(R.id.itemList);
        }
        throw new AssertionError("no trips tab");
    }

    private static String tripRowDistance(MainActivity main) {
        RecyclerView list = tripList(main);
        // The list is measured and laid out by hand in a fixed 1000 by 2000 frame so that it
        // creates its row views before getChildAt(0) is read.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return ((TextView) list.getChildAt(0).findViewById(R.id.distance)).getText().toString();
    }

    /** The Stats tab's card: the distance and the unit labels of distance, speeds and altitudes. */
    private static String statCard(MainActivity main) {
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(1, false);
        // The card is the first child of the stats tab's list; its texts are joined with spaces,
        // distance value first, e.g. "10.00 km km/h km/h m m m m".
        View card = TripsHost.list(TripsHost.tab(main, StatFragment.class)).getChildAt(0);
        StringBuilder shown = new StringBuilder(TripsHost.text(card, R.id.tripLength));
        for (int id : new int[] {R.id.tripLengthUnit, R.id.maxSpeedUnit, R.id.averageSpeedUnit, R.id.maxAltUnit, R.id.minAltUnit, R.id.climbUnit, R.id.descentUnit}) {
            shown.append(' ').append(TripsHost.text(card, id));
        }
        return shown.toString();
    }

    @Test
    public void unitsChosenInSettingsShowInTheStatusPanelAndTheTripsAndStatsTabs() throws InterruptedException {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The step-counter feature, both sensors and the enabled GPS provider are what let every
        // recording option be enabled in the settings below.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER, true);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // One stored trip gives the trips list a row and the stats tab a card; the test expects
        // its distance to show as 10.00 km.
        TripRecord trip = new TripRecord(-1);
        trip.setSpeed(10f);
        TripBddManagerKt.getTripBddManager(app).insertTrip(trip);
        BoundServices.recordingService(app);
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        idle(1000);
        // the guide is offered in debug builds only
        assertEquals(View.GONE, main.findViewById(R.id.audioGuide).getVisibility());
        // The fix reports 10 m/s, shown as 36.0 km/h (10 × 3.6); after the switch the same speed
        // reads 22.4 mph (10 × 2.237 ≈ 22.37).
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.0);
        fix.setLongitude(8.0);
        fix.setAltitude(400);
        fix.setSpeed(10f);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(fix);
        idle(1000);
        // The fix's altitude is 400 but the panel is expected to show 352 m, so the shown
        // elevation is not the raw fix altitude.
        assertEquals("352 m", text(main, R.id.elevation));
        assertEquals("36.0 km/h", text(main, R.id.speed));
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(2, false);
        // The trips tab loads its rows asynchronously, so the wait is on the adapter holding the
        // one stored trip.
        AdHostActivity.idleUntil(() -> tripList(main).getAdapter().getItemCount() == 1);
        assertEquals("10.00 km", tripRowDistance(main));
        assertEquals("10.00 km km/h km/h m m m m", statCard(main));

        // The main activity is paused while the settings screen is open and resumed afterwards;
        // the new units must show after that resume.
        mainController.pause();
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("Distances in km", pref(settings, R.string.KeyListDistance).getSummary().toString());
        for (int key : new int[] {R.string.prefRecordFineKey, R.string.prefRecordWeakKey, R.string.prefRecordStepKey, R.string.prefFollowMyPositionKey, R.string.prefGPSModeKey}) {
            assertTrue(pref(settings, key).isEnabled());
        }
        // Each call opens the list preference's dialog and clicks the named entry; the summaries
        // then name the new units.
        choose(settings, R.string.KeyListDistance, "Miles");
        choose(settings, R.string.KeyListSpeed, "mph");
        choose(settings, R.string.KeyListAlt, "Feet");
        assertEquals("Distances in mi.", pref(settings, R.string.KeyListDistance).getSummary().toString());
        assertEquals("Speeds in mph", pref(settings, R.string.KeyListSpeed).getSummary().toString());
        assertEquals("Altitudes in ft", pref(settings, R.string.KeyListAlt).getSummary().toString());
        settings.onBackPressed();
        mainController.resume();
        idle(1000);

        // 10 km in miles is 10 / 1.609 ≈ 6.21.
        assertEquals("6.21 mi.", tripRowDistance(main));
        assertEquals("6.21 mi. mph mph ft ft ft ft", statCard(main));
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(0, false);
        // Back on the map tab, the status panel shows the fix in feet and mph.
        idle(1000);
        assertEquals("1154 ft", text(main, R.id.elevation));
        assertEquals("22.4 mph", text(main, R.id.speed));
    }

}
