/*
 * Presses the map tab's start/pause, add-point and stop buttons in a MainActivity while
 * RecordingService runs under a ServiceController, then checks the status panel, the icons and the
 * stored trip. The base class supplies fixes, step readings, database rows and track replay, and
 * the test starts the service itself with the intent the activity queued. All numbers follow one
 * script: four fixes 0.001° apart, a pause, two more fixes, then stop.
 */
package com.valsara.geotrack.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valsara.geotrack.R;
import com.valsara.geotrack.host.BoundServices;
import com.valsara.geotrack.host.Target30LocationManagerShadow;
import com.valsara.geotrack.service.RecordingService;
import com.valsara.geotrack.service.RecordingServiceTestBase;
import com.valsara.geotrack.trip.TripPrefs;
import com.valsara.geotrack.trip.beans.TripRecord;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

/**
 * The map tab's recording buttons drive RecordingService through the bound TrackingViewModel, as
 * MainActivity builds it, and the status panel follows each step.
 */
public class MapTabRecordingTest extends RecordingServiceTestBase {
    private MainActivity main;

    /** Runs the main thread, without moving its clock, until the background work done waits for has posted. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 20 ms, about 10 s of real time; each round sleeps so background
        // threads can post, then runs what the main looper has queued.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The status panel: GPS state, duration, distance, steps, latitude, longitude, elevation, speed. */
    private String panel() {
        int[] ids = {R.id.GPSStatus, R.id.recordDuration, R.id.distance, R.id.steps, R.id.latitude, R.id.longitude, R.id.elevation, R.id.speed};
        List<String> texts = new ArrayList<>();
        for (int id : ids) texts.add(text(id));
        return String.join(" | ", texts);
    }

    private void press(int id) {
        main.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int shownIcon() {
        return shadowOf(((ImageView) main.findViewById(R.id.startPause)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theTabsButtonsRecordTheTripTheServiceRecordsAndThePanelFollows() throws InterruptedException {
        ServiceController<RecordingService> service = BoundServices.recordingService(app);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No GPS fix |  |  |  |  |  |  | ", panel());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.stop).getVisibility());
        // the audio guide button is a debug build's
        assertEquals(View.GONE, main.findViewById(R.id.audioGuide).getVisibility());

        // start: the view model binds the service, which is then started with its start action
        press(R.id.startPause);
        assertEquals("Recording in the background", ((TextView) ShadowDialog.getLatestDialog().findViewById(com.norrifen.smartalert.R.id.title_text)).getText().toString());
        Intent started;
        // Skips recorded service intents that carry no action until the first one that does.
        do started = shadowOf(app).getNextStartedService(); while (started.getAction() == null);
        assertEquals("com.valsara.geotrack.service.start", started.getAction());
        // The shadow only records a started service, so the test delivers the start intent to the
        // service by hand.
        service.withIntent(started).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        long tripId = TripPrefs.INSTANCE.getCurrentRecordId();
        assertEquals("Waiting for GPS |  |  |  |  |  |  | ", panel());
        assertEquals(R.drawable.ic_action_pause, shownIcon());
        assertEquals(View.VISIBLE, main.findViewById(R.id.stop).getVisibility());
        assertFalse(main.findViewById(R.id.addPoint).isEnabled());

        // Steps count from the first reading: 1000 then 1040 gives the 40 steps shown; the 30
        // taken while paused (1040 to 1070) are left out, and 1070 to 1130 adds 60, for 100.
        steps(1000);
        // Fixes at t0, +20 s, +40 s and +60 s span the 0:01:00 shown, and three gaps of about
        // 111.2 m make 0.33 km.
        for (int i = 0; i < 4; i++) fix(47.000 + 0.001 * i, t0 + 20_000L * i);
        steps(1040);
        // fixes lift the GPS state to weak (the sensor's watchdog), satellites in the fix to good
        waitFor(() -> text(R.id.GPSStatus).equals("Weak GPS signal"));
        ((Target30LocationManagerShadow) Shadow.extract(locationManager)).simulateSatellites(5, 4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Recording | 0:01:00 | 0.33 km | 40 steps | 47.00300° N | 8.00000° E | 352 m | 5.4 km/h", panel());

        // add a waypoint: it is stored at the last fix and its note editor opens
        press(R.id.addPoint);
        // The waypoint is stored at the last fix's latitude, 47.003.
        Cursor wpt = row("SELECT LAT FROM points WHERE TRIP = " + tripId);
        assertEquals(47.003, wpt.getDouble(0), 1e-6);
        wpt.close();
        Dialog editor = ShadowDialog.getLatestDialog();
        assertEquals("Edit the waypoint note", ((TextView) editor.findViewById(com.norrifen.smartalert.R.id.title_text)).getText().toString());
        editor.findViewById(com.norrifen.smartalert.R.id.negative_button).performClick();

        press(R.id.startPause);
        assertEquals("Paused", text(R.id.GPSStatus));
        assertEquals(R.drawable.ic_action_play, shownIcon());
        // A fix taken while paused is not part of the trip: the replay below has no 47.010.
        fix(47.010, t0 + 80_000L);
        steps(1070);

        press(R.id.startPause);
        assertEquals("Recording", text(R.id.GPSStatus));
        fix(47.004, t0 + 100_000L);
        fix(47.005, t0 + 120_000L);
        steps(1130);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // 0.56 km is five gaps of 0.001°, from 47.000 to 47.005, so the step from 47.003 across
        // the pause to 47.004 counts while the paused fix does not.
        assertEquals("Recording | 0:02:00 | 0.56 km | 100 steps | 47.00500° N | 8.00000° E | 352 m | 5.4 km/h", panel());

        press(R.id.stop);
        assertFalse(TripPrefs.INSTANCE.isServiceRunning());
        // After stop the trip fields clear, but the last position, elevation and speed stay.
        assertEquals(" |  |  |  | 47.00500° N | 8.00000° E | 352 m | 5.4 km/h", panel());
        assertEquals(R.drawable.ic_action_start, shownIcon());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.addPoint).getVisibility());

        // the trip the service path records (RecordingServiceTest)
        Cursor c = row("SELECT DISTANCE, STEPS, NB_POINTS, RECORDING FROM trips WHERE KEY = " + tripId);
        // About 556 m within 2 m; the six points are the four before the pause and the two after
        // it.
        assertEquals(5 * 111.2, c.getFloat(0) * 1000, 2.0);
        assertEquals(100, c.getInt(1));
        assertEquals(6, c.getInt(2));
        assertEquals(80, c.getInt(3));
        c.close();
        // The pause splits the track into two segments of latitudes.
        List<List<Float>> segments = replay(new TripRecord(tripId));
        assertEquals(List.of(47.000f, 47.001f, 47.002f, 47.003f), segments.get(0));
        assertEquals(List.of(47.004f, 47.005f), segments.get(1));
    }
}
