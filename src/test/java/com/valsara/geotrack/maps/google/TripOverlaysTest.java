package com.valsara.geotrack.maps.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.valsara.geotrack.common.AppContextHolder;
import com.valsara.geotrack.common.geoid.GeoLocation;
import com.valsara.geotrack.common.geoid.GeoPoint;
import com.valsara.geotrack.maps.TrackPath;
import com.valsara.geotrack.trip.bdd.TripBddManagerKt;
import com.valsara.geotrack.trip.beans.TripRecord;
import com.valsara.geotrack.trip.recorder.TripPathCollector;
import com.valsara.geotrack.trip.recorder.TripRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Google path draws a recorded trip on the Maps SDK stand-in: its lines and its start / end markers. */
@RunWith(RobolectricTestRunner.class)
public class TripOverlaysTest {

    @Test
    public void aRecordedTripIsDrawnAsOneLinePerPartWithStartAndEndMarkers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContextHolder.companion.getOrCreate(app);
        // a trip of two segments (three and two fixes), recorded as the recording service does
        TripRecorder recorder = new TripRecorder(true, false);
        recorder.startTripLocal();
        long tripId = recorder.getTripId();
        long t0 = System.currentTimeMillis();
        recorder.markStationary();
        for (int i = 0; i < 3; i++) recorder.addLocation(new GeoLocation(47.0 + 0.001 * i, 8.0, t0 + 20_000L * i, 400));
        recorder.markMoving();
        recorder.markStationary();
        for (int i = 0; i < 2; i++) recorder.addLocation(new GeoLocation(47.01 + 0.001 * i, 8.01, t0 + 100_000L + 20_000L * i, 400));
        recorder.endTripLocal();

        TripRecord record = TripBddManagerKt.getTripBddManager(app).getTrip(tripId);
        GeoPoint[][] segments = TripPathCollector.companion.loadSegments(record);
        assertEquals(2, segments.length);
        TrackPath path = new TrackPath(record, segments, false);

        GoogleMap map = new GoogleMap(new View(app));
        TripOverlays overlays = new TripOverlays(map);
        overlays.showTrip(tripId, path);

        // each segment is a line, and the stretch between them (the fix was lost) a line of its own
        assertEquals(3, path.getPartCount());
        assertEquals(path.getPartCount(), map.getPolylines().size());
        assertEquals(3, map.getPolylines().get(0).getPoints().size());
        assertEquals(2, map.getPolylines().get(2).getPoints().size());
        for (int i = 0; i < 3; i++) assertEquals(path.getPart(i).getColor(), map.getPolylines().get(i).getColor());
        assertEquals(2, map.getMarkers().size());
        assertEquals(47.0, map.getMarkers().get(0).getPosition().latitude, 1e-5);
        LatLng end = map.getMarkers().get(1).getPosition();
        assertEquals(47.011, end.latitude, 1e-5);
        assertEquals(8.01, end.longitude, 1e-5);
        assertTrue(overlays.getTripIds().length == 1);

        // removing the trip takes its lines and markers off the map
        overlays.clearTrip(tripId);
        assertEquals(0, map.getPolylines().size());
        assertEquals(0, map.getMarkers().size());
    }
}
