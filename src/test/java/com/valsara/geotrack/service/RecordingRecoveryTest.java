/*
 * Rebuilds what a recording process that died mid-trip leaves behind, delivers a boot broadcast,
 * and checks that RecordingService carries on the same trip. The service is started from the
 * intent the boot receiver sends. After one more fix and a stop, the trip file is replayed. The
 * points written before the cut form one segment, and the fix after the restart opens another.
 */
package com.valsara.geotrack.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.valsara.geotrack.common.geoid.GeoLocation;
import com.valsara.geotrack.trip.TripPrefs;
import com.valsara.geotrack.trip.beans.TripRecord;
import com.valsara.geotrack.trip.recorder.TripRecorder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class RecordingRecoveryTest extends RecordingServiceTestBase {
    @Test
    public void aCutRecordingGoesOnInTheSameFileAfterBoot() throws IOException {
        // what a process that died while recording leaves: a trip row, its session flags and a
        // trip file whose last point is cut in the middle
        TripRecorder dead = new TripRecorder(true, false);
        dead.startTripLocal();
        long tripId = dead.getTripId();
        TripPrefs.INSTANCE.startRecording(tripId, false);
        dead.markStationary();
        for (int i = 0; i < 3; i++) {
            // Fixes are 0.001 degree and 20 s apart, at 47.000, 47.001 and 47.002.
            dead.addLocation(new GeoLocation(47.000 + 0.001 * i, 8.0, t0 + 20_000L * i, 400));
        }
        File file = TripRecorder.TripFiles.tripFile(tripId);
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // Dropping 7 bytes leaves the last point incomplete; the replay assertions below
            // expect 47.002 to be gone.
            raf.setLength(raf.length() - 7);
        }

        new AppBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot intent is passed on unchanged, so the service sees the receiver's own action.
        Intent boot = shadowOf(app).getNextStartedService();
        assertEquals("com.valsara.geotrack.service.boot", boot.getAction());
        ServiceController<RecordingService> restarted = Robolectric.buildService(RecordingService.class, boot).create();
        restarted.startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(tripId, TripPrefs.INSTANCE.getCurrentRecordId());
        // This is 20 s after the last fix written before the cut.
        fix(47.003, t0 + 60_000L);
        command(restarted, "com.valsara.geotrack.service.stop");

        List<List<Float>> segments = replay(new TripRecord(tripId));
        assertEquals(2, segments.size());
        assertEquals(List.of(47.000f, 47.001f), segments.get(0));
        assertEquals(List.of(47.003f), segments.get(1));
    }
}
