/*
 * Saves a trip from the trips tab as GPX, KML and KMZ, shares it as GPX, and saves all selected
 * trips to one KMZ. Each file is read back with the app's TrackLoader and compared with the
 * database. The two points methods flatten a loaded Trip and a stored record into the same form, a
 * null marking the start of each segment. assertSameTrip then compares them point by point,
 * together with the step count and the waypoints.
 */
package com.valsara.geotrack.activity;

import static com.valsara.geotrack.host.TripsHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.norrifen.ads.AdHostActivity;
import com.valsara.geotrack.R;
import com.valsara.geotrack.activity.ads.TripsFragment;
import com.valsara.geotrack.common.geoid.GeoLocation;
import com.valsara.geotrack.common.geoid.GeoidGrid;
import com.valsara.geotrack.common.progress.ProgressInputStream;
import com.valsara.geotrack.trip.beans.TripRecord;
import com.valsara.geotrack.trip.beans.TripWaypoint;
import com.valsara.geotrack.trip.model.Track;
import com.valsara.geotrack.trip.model.TrackSegment;
import com.valsara.geotrack.trip.model.Trip;
import com.valsara.geotrack.trip.model.WayPoint;
import com.valsara.gpx.TrackLoader;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Saving and sharing a trip from the trips tab: the files the app writes are what its own import reads back. */
@RunWith(RobolectricTestRunner.class)
public class TripExportTest {
    /**
     * Loading reports progress through this callback; the tests need none, so both methods do
     * nothing.
     */
    private static final ProgressInputStream.ProgressCallback NO_PROGRESS = new ProgressInputStream.ProgressCallback() {
        @Override public void onBytesRead(long bytesRead) { }
        @Override public void onProgress(long totalBytes, long bytesRead) { }
    };

    private static List<double[]> points(Trip trip) {
        List<double[]> points = new ArrayList<>();
        for (Track track : trip.getTracks()) for (TrackSegment segment : track.getSegments()) {
            // A null entry marks each new segment, so two segments of two fixes give [null, a, b,
            // null, c, d].
            points.add(null);
            for (GeoLocation l : segment.getLocations()) points.add(new double[] {l.getLatitude(), l.getLongitude(), l.getTime(), l.getAltitude()});
        }
        return points;
    }

    private static List<double[]> points(TripRecord record) {
        List<double[]> points = new ArrayList<>();
        List<List<double[]>> segments = replay(record);
        // The last list returned by replay is left out, so only the ones before it are compared
        // with the loaded file.
        for (List<double[]> segment : segments.subList(0, segments.size() - 1)) {
            points.add(null);
            points.addAll(segment);
        }
        return points;
    }

    /** The file read back by the app's import holds the trip's points, steps and waypoints. */
    private static void assertSameTrip(TripRecord record, File file) throws Exception {
        Trip trip = TrackLoader.INSTANCE.loadTrack(file, NO_PROGRESS, GeoidGrid.Companion.getOrCreate(app()));
        assertEquals(1, trip.getTrackCount());
        assertEquals(record.getName(), trip.getTrack(0).getName());
        List<double[]> expected = points(record), actual = points(trip);
        assertEquals(expected.size(), actual.size());
        for (int i = 0; i < expected.size(); i++) {
            if (expected.get(i) == null) {
                assertNull(actual.get(i));
                continue;
            }
            // Time, at index 2, must match exactly; latitude, longitude and altitude may differ by
            // up to 1e-4.
            for (int k = 0; k < 4; k++) assertEquals(file + " point " + i, expected.get(i)[k], actual.get(i)[k], k == 2 ? 0 : 1e-4);
        }
        // The loaded step count is compared with the record's calories field.
        assertEquals(record.getCalories(), trip.getStepCount());
        List<String> waypoints = new ArrayList<>();
        for (Track track : trip.getTracks()) for (WayPoint w : track.getWayPoints()) {
            // Waypoints from the file and from the trip database are rendered to the same text,
            // with five decimals for coordinates and two for altitude, and must match in order.
            waypoints.add(String.format("%s|%s|%.5f|%.5f|%.2f|%d", w.getName(), w.getDescription(), w.getLocation().getLatitude(),
                    w.getLocation().getLongitude(), w.getLocation().getAltitude(), w.getLocation().getTime()));
        }
        List<String> stored = new ArrayList<>();
        for (long id : trips().getWaypointsOfTrip(record.getTimestamp())) {
            TripWaypoint w = trips().getWaypoint(id);
            stored.add(String.format("%s|%s|%.5f|%.5f|%.2f|%d", w.getName(), w.getNote(), w.getLatitude(), w.getLongitude(), w.getAltitude(), w.getTime()));
        }
        assertEquals(stored, waypoints);
    }

    @Test
    public void savedGpxKmlAndKmzReadBackToTheSameTripAndShareSendsAReadableExport() throws Exception {
        TripRecord walk = record("Walk: 1/2", 47.0, 25, 3, 2);
        TripRecord run = record("Run", 46.0, 0, 2);
        MainActivity main = startMain();
        for (String type : new String[] {"gpx", "kml", "kmz"}) {
            // Each pass saves the same row again in the next format; the save dialog is expected
            // to show the steps option for this trip.
            row(list(tab(main, TripsFragment.class)), "Walk: 1/2").findViewById(R.id.saveTrip).performClick();
            assertEquals(View.VISIBLE, dialog().findViewById(R.id.saveSteps).getVisibility());
            press(getId(type));
            awaitDialog("Done");
            // The saved path is taken from the Done dialog's text, after the "Saved to " prefix.
            File saved = new File(dialogText(R.id.content_text).substring("Saved to ".length()));
            // The colon and slash in the trip name become a hyphen and an underscore in the file
            // name, giving "Walk- 1_2".
            assertEquals("Walk- 1_2." + type, saved.getName());
            assertSameTrip(walk, saved);
            press(R.id.positive_button);
        }

        row(list(tab(main, TripsFragment.class)), "Walk: 1/2").findViewById(R.id.shareTrip).performClick();
        press(R.id.gpx);
        // The test waits until an activity has been started before reading the share intent.
        AdHostActivity.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/gpx+xml", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // The send intent carries a content URI and grants read permission on it; its content is
        // copied to a temporary file so the loader can read it.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File copy = File.createTempFile("shared", ".gpx");
        try (InputStream in = main.getContentResolver().openInputStream(stream)) {
            Files.copy(in, copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        assertSameTrip(walk, copy);

        // all selected trips in one file, under the name typed
        main.findViewById(R.id.saveAllTrip).performClick();
        // The test expects the KMZ button to be disabled before a name is typed, and pressable
        // once "All" is entered.
        assertFalse(dialog().findViewById(R.id.kmz).isEnabled());
        ((EditText) dialog().findViewById(R.id.tripName)).setText("All");
        press(R.id.kmz);
        awaitDialog("Done");
        Trip all = TrackLoader.INSTANCE.loadTrack(new File(dialogText(R.id.content_text).substring("Saved to ".length())), NO_PROGRESS,
                GeoidGrid.Companion.getOrCreate(app()));
        assertEquals("All", all.getName());
        // The tracks come in the order Run, then Walk: 1/2, and the file holds the visits of both
        // records together.
        assertEquals("[Run, Walk: 1/2]", String.valueOf(List.of(all.getTrack(0).getName(), all.getTrack(1).getName())));
        assertEquals(run.getVisits() + walk.getVisits(), all.getLocationCount());
    }

    private static int getId(String type) {
        // Maps a format name to its dialog button; anything other than gpx or kml gives the KMZ
        // button.
        return type.equals("gpx") ? R.id.gpx : type.equals("kml") ? R.id.kml : R.id.kmz;
    }
}
