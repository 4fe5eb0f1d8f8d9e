/*
 * Shared set-up grants fine and coarse location, declares a step counter feature with a shadow
 * step sensor, enables the GPS provider, and sets t0 one second ahead of the clock. Subclasses
 * feed the device through fix and steps and deliver service actions through command. They read
 * results with notificationText, count, row and replay. Both fix and command idle the main looper
 * before returning, so callbacks have run by the time the caller asserts.
 */
package com.valsara.geotrack.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.valsara.geotrack.common.AppContextHolder;
import com.valsara.geotrack.trip.TripPrefs;
import com.valsara.geotrack.trip.bdd.TripDatabaseKt;
import com.valsara.geotrack.trip.beans.TripRecord;
import com.valsara.geotrack.trip.recorder.TripListener;
import com.valsara.geotrack.trip.recorder.TripReader;
import com.valsara.geotrack.trip.recorder.TripRecorder;

import java.io.File;
import java.time.Duration;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** Starts RecordingService as Android does and plays the device: permissions, GPS fixes, step counts. */
@RunWith(RobolectricTestRunner.class)
public abstract class RecordingServiceTestBase {
    protected Application app;
    protected LocationManager locationManager;
    protected ShadowSensorManager sensors;
    protected Sensor stepCounter;
    /**
     * Base for fix timestamps; callers stamp fixes as t0 plus an offset in milliseconds.
     */
    protected long t0;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Runs before anything under test reads the shared application context.
        AppContextHolder.companion.getOrCreate(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Both the feature flag and a registered sensor are set, so a lookup for a step counter
        // finds one.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER, true);
        stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(stepCounter);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        t0 = System.currentTimeMillis() + 1000;
    }

    /**
     * Explicit intent for RecordingService carrying only the action name.
     */
    protected static Intent action(Context context, String action) {
        return new Intent(context, RecordingService.class).setAction(action);
    }

    protected void fix(double latitude, long time) {
        // the location request asks for fixes at least 3 s apart
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Longitude, altitude, accuracy and speed are the same for every fix. Distances between
        // fixes therefore come from latitude alone, and accuracy never differs between them.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(8.0);
        l.setAltitude(400);
        l.setAccuracy(5f);
        l.setSpeed(1.5f);
        l.setTime(time);
        // Read after the 5 s advance, so the fix carries the moved elapsed-realtime clock.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void steps(float count) {
        // The value is the counter's running total, as a step counter sensor reports it, not a
        // count since the last call.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(stepCounter, new float[] {count}).build());
    }

    protected String notificationText() {
        // Reads the notification posted under id 314, or null when none is posted.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(314);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    protected ServiceController<RecordingService> command(ServiceController<RecordingService> service, String name) {
        // Reuses the same controller, so the service keeps its state between actions; the
        // controller is returned for chaining.
        service.withIntent(action(app, name)).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** Replays a trip file into a list of segments of latitudes. */
    protected static List<List<Float>> replay(TripRecord rec) {
        List<List<Float>> segments = new ArrayList<>();
        // Replays from 0. Because addPoint appends to the last list, the reader must call
        // nextSegment before the first point.
        TripReader.INSTANCE.replay(rec, 0, new TripListener() {
            @Override public void nextSegment() { segments.add(new ArrayList<>()); }
            @Override public void addPoint(long timestamp, float latitude, float longitude, float altitude) { segments.get(segments.size() - 1).add(latitude); }
            @Override public void addSteps(long timestamp, int steps) { }
            @Override public void finishSegment() { }
            @Override public void onTripStart(TripRecord record, int steps) { }
            @Override public void onTripEnd() { }
            @Override public boolean isCancelled() { return false; }
            @Override public IOException getError() { return null; }
        });
        return segments;
    }

    protected long count(String sql) {
        // Returns the single long in the first row's first column.
        return TripDatabaseKt.getTripDatabase(app).getReadableDatabase().compileStatement(sql).simpleQueryForLong();
    }

    protected Cursor row(String sql) {
        Cursor c = TripDatabaseKt.getTripDatabase(app).getReadableDatabase().rawQuery(sql, null);
        // The cursor is left on its first row, and the caller must close it.
        assertTrue(c.moveToFirst());
        return c;
    }
}
