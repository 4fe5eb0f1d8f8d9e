/*
 * Drives one whole recording through the service's own actions: start, pause and resume by toggle,
 * a waypoint, and stop. Fixes and cumulative step counts come from the base helpers. Afterwards it
 * checks the trip row and the replayed file. Each command idles the main looper before the next
 * assertion runs.
 */
package com.valsara.geotrack.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.norrifen.ads.AdHostActivity;
import com.valsara.geotrack.activity.MainActivity;
import com.valsara.geotrack.trip.TripPrefs;
import com.valsara.geotrack.trip.beans.TripRecord;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class RecordingServiceTest extends RecordingServiceTestBase {
    @Test
    public void recordsATripFromTheServiceActionsWithPauseStepsAndNotification() throws InterruptedException {
        ServiceController<RecordingService> service = Robolectric.buildService(RecordingService.class, action(app, "com.valsara.geotrack.service.start")).create();
        service.startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TripPrefs.INSTANCE.isServiceRunning());
        long tripId = TripPrefs.INSTANCE.getCurrentRecordId();
        assertTrue(tripId >= 0);
        assertEquals("Waiting for GPS", notificationText());

        // The counter reports a running total, so 1000 is only the baseline and 1040 adds 40
        // steps.
        steps(1000);
        // Four fixes 20 s apart, at 47.000 to 47.003, make the first segment.
        for (int i = 0; i < 4; i++) fix(47.000 + 0.001 * i, t0 + 20_000L * i);
        steps(1040);

        command(service, "com.valsara.geotrack.service.toggle");
        assertEquals("Paused", notificationText());
        assertTrue(TripPrefs.INSTANCE.isServicePaused());
        // This fix is taken while paused, and it appears in neither segment nor the distance.
        fix(47.010, t0 + 80_000L);
        steps(1070);

        command(service, "com.valsara.geotrack.service.toggle");
        fix(47.004, t0 + 100_000L);
        fix(47.005, t0 + 120_000L);
        steps(1130);

        // with no bound client the waypoint action opens the main screen, which adds the waypoint
        command(service, "com.valsara.geotrack.service.wayPoint");
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertTrue(opened.getBooleanExtra("NewWayPoint", false));
        // Registers this controller's service as what binding to RecordingService returns, so the
        // activity built next talks to the running instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RecordingService.class), service.get().onBind(opened));
        Robolectric.buildActivity(MainActivity.class, opened).setup();
        // Blocks until the waypoint row for this trip exists.
        AdHostActivity.idleUntil(() -> count("SELECT COUNT(*) FROM points WHERE TRIP = " + tripId) == 1);

        command(service, "com.valsara.geotrack.service.stop");
        assertFalse(TripPrefs.INSTANCE.isServiceRunning());

        Cursor c = row("SELECT DISTANCE, STEPS, NB_POINTS, RECORDING, DATE_TIME, DURATION FROM trips WHERE KEY = " + tripId);
        // Latitude rises 0.005 degree from 47.000 to 47.005, about 5 × 111.2 m; the paused fix at
        // 47.010 would add far more.
        assertEquals(5 * 111.2, c.getFloat(0) * 1000, 2.0);
        // 40 counted before the pause, 60 after; the 30 taken while paused are not
        assertEquals(100, c.getInt(1));
        // Four fixes before the pause plus two after.
        assertEquals(6, c.getInt(2));
        // moving time: 60 s in the first segment and 20 s in the second
        assertEquals(80, c.getInt(3));
        // the start's real time: after setUp (t0 - 1 s), not the trip id
        assertTrue(c.getLong(4) >= t0 - 1000 && c.getLong(4) <= System.currentTimeMillis());
        // The fixes span 120 s, from t0 to t0 + 120 s.
        assertTrue(c.getInt(5) >= 120);
        c.close();

        TripRecord rec = new TripRecord(tripId);
        List<List<Float>> segments = replay(rec);
        assertEquals(2, segments.size());
        assertEquals(4, segments.get(0).size());
        assertEquals(2, segments.get(1).size());
        assertEquals(47.005f, segments.get(1).get(1), 1e-6f);
    }
}
