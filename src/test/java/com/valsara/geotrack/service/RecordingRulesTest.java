/*
 * Checks three recording rules in isolation. Databases at schema version 1 or 2 are upgraded so
 * that a favorite waypoint can be stored and found among guide waypoints. Steps added within a
 * second of the previous write still reach the trip row when the trip ends. The location sensor
 * passes on only some fixes when two arrive close in time. Each test uses the application,
 * permissions and t0 set up by the base class.
 */
package com.valsara.geotrack.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.valsara.geotrack.common.geoid.GeoLocation;
import com.valsara.geotrack.sensor.LocationSensor;
import com.valsara.geotrack.sensor.SensorsKt;
import com.valsara.geotrack.trip.bdd.TripBddManager;
import com.valsara.geotrack.trip.bdd.TripBddManagerKt;
import com.valsara.geotrack.trip.bdd.TripDatabaseKt;
import com.valsara.geotrack.trip.beans.TripWaypoint;
import com.valsara.geotrack.trip.recorder.TripRecorder;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RecordingRulesTest extends RecordingServiceTestBase {
    @Test
    public void databasesOfVersionOneAndTwoAreUpgradedToTakeGuideWaypoints() {
        // Version 1 has only the trips table, while version 2 also has a points table holding one
        // old row for trip 7. After one insert, trip 7 therefore has as many waypoints as the
        // version number.
        for (int version = 1; version <= 2; version++) {
            // The shared helper is closed before the file is deleted, so the next
            // getTripBddManager opens the hand-made file and upgrades it from the version set
            // below.
            TripDatabaseKt.getTripDatabase(app).close();
            app.deleteDatabase("geotrack.db");
            SQLiteDatabase old = app.openOrCreateDatabase("geotrack.db", Context.MODE_PRIVATE, null);
            old.execSQL("CREATE TABLE trips (KEY INTEGER PRIMARY KEY NOT NULL, NAME TEXT NOT NULL, DATE_TIME INTEGER NOT NULL, DURATION INTEGER,"
                    + " RECORDING INTEGER, DISTANCE REAL, STEPS INTEGER, MIN_LAT REAL, MAX_LAT REAL, MIN_LNG REAL, MAX_LNG REAL, NB_POINTS INTEGER, SELECTED INTEGER)");
            if (version == 2) {
                old.execSQL("CREATE TABLE points (KEY INTEGER PRIMARY KEY NOT NULL, TRIP INTEGER NOT NULL, DATE_TIME INTEGER NOT NULL,"
                        + " LAT REAL, LNG REAL, ALT REAL, NAME TEXT NOT NULL, DESC TEXT NOT NULL)");
                old.execSQL("INSERT INTO points VALUES (1, 7, 1000, 47, 8, 400, 'old', '')");
            }
            old.setVersion(version);
            old.close();
            TripBddManager trips = TripBddManagerKt.getTripBddManager(app);
            TripWaypoint wpt = new TripWaypoint(7L, 47.0, 8.0, 2000L, 410.0);
            // Only this favorite waypoint is expected among the guide waypoints; the old version 2
            // row is not.
            wpt.setFavorite(true);
            trips.insertWaypoint(wpt);
            assertEquals(1, trips.getGuideWaypointsOfTrip(7L).length);
            assertEquals(version, trips.getWaypointsOfTrip(7L).length);
        }
    }

    @Test
    public void stepsCountedJustBeforeTheStopReachTheTripRow() {
        TripRecorder recorder = new TripRecorder(true, false);
        recorder.startTripLocal();
        long id = recorder.getTripId();
        long now = System.currentTimeMillis();
        // 20 + 30 gives the 50 checked in the row.
        recorder.addSteps(20, now);
        // Within a second of the last write, so only a forced save writes it.
        recorder.addSteps(30, now + 1);
        recorder.endTripLocal();
        try (Cursor row = TripDatabaseKt.getTripDatabase(app).getReadableDatabase()
                .rawQuery("SELECT STEPS FROM trips WHERE KEY = ?", new String[] {String.valueOf(id)})) {
            row.moveToFirst();
            assertEquals(50, row.getInt(0));
        }
    }

    @Test
    public void aFixWithinFifteenSecondsMustBeMoreAccurateToReplaceTheLastOne() {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        LocationSensor sensor = SensorsKt.getLocationSensor(app);
        List<Double> taken = new ArrayList<>();
        LocationSensor.Listener listener = new LocationSensor.Listener() {
            @Override public void onLocationChanged(GeoLocation location) { taken.add(location.getLatitude()); }
            @Override public void onConnectionSuspended(int cause) { }
            @Override public void onConnected() { }
            @Override public void onDisconnected() { }
            @Override public void onGpsStateChanged(LocationSensor.GPSState state) { }
        };
        sensor.addListener(listener);
        shadowOf(Looper.getMainLooper()).idle();
        sensor.startLocationUpdates();
        // Each row is latitude, milliseconds after t0, and accuracy in metres. Once fix 2 is
        // refused, fix 1 is still the last one taken. Fix 3, at +10 s, is within 15 s of it and
        // more accurate (8 m against 10 m), so it replaces it. Fix 5 at +30 s comes 20 s after fix
        // 3.
        double[][] fixes = {{1, 0, 10}, {2, 5_000, 10}, {3, 10_000, 8}, {4, 9_000, 1}, {5, 30_000, 50}};
        for (double[] f : fixes) {
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(f[0]);
            l.setTime(t0 + (long) f[1]);
            l.setAccuracy((float) f[2]);
            // The looper clock moves 5 s before each fix, so every fix clears the request's
            // minimum interval whatever its own time field says.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
            l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
            shadowOf(manager).simulateLocation(l);
            shadowOf(Looper.getMainLooper()).idle();
        }
        sensor.stopLocationUpdates();
        sensor.removeListener(listener);
        // 2: as accurate, 5 s later; 4: older than the last fix; 5: 20 s later, taken whatever its accuracy
        assertEquals(List.of(1.0, 3.0, 5.0), taken);
    }
}
