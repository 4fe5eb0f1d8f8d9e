/*
 * Covers two imports that go through ImportActivity. A GPX shared as a FileProvider content URI is
 * copied into the cache and handed to MainActivity, which shows a summary dialog and then stores
 * one trip per track. A malformed GPX opened by path is then delivered as a new intent to the
 * MainActivity that is still running, which reports the parse error. The helpers come from
 * TripsHost.
 */
package com.valsara.geotrack.activity;

import static com.valsara.geotrack.host.TripsHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.valsara.geotrack.R;
import com.valsara.geotrack.activity.ads.TripsFragment;
import com.valsara.geotrack.trip.beans.TripRecord;
import com.valsara.geotrack.trip.beans.TripWaypoint;
import com.valsara.xmlschema.DateTime;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A track file opened from another app: ImportActivity, then the main screen imports it. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    /**
     * A track point at the given latitude, longitude 8.0 and elevation 500, at the given time of
     * day.
     */
    static String trkpt(double lat, String time) {
        return "<trkpt lat=\"" + lat + "\" lon=\"8.0\"><ele>500</ele><time>2020-05-04T" + time + "Z</time></trkpt>";
    }

    /**
     * Turns replayed lists into their sizes, for example "[3, 2, 0]".
     */
    private static String sizes(List<List<double[]>> lists) {
        List<Integer> sizes = new ArrayList<>();
        for (List<double[]> list : lists) sizes.add(list.size());
        return sizes.toString();
    }

    @Test
    public void gpxOpenedAsContentBecomesRecordedTripsAndABrokenFileOpenedNextShowsItsParseError() throws Exception {
        // a mail or file manager app hands the file on as content
        File sent = new File(app().getFilesDir(), "lake.gpx");
        Files.copy(download("lake.gpx", "<?xml version='1.0' encoding='UTF-8'?>\n"
                + "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\">\n"
                + "<metadata><name>Lake tour</name><time>2020-05-04T09:00:00Z</time></metadata>\n"
                + "<wpt lat=\"47.0015\" lon=\"8.0\"><ele>505</ele><time>2020-05-04T10:00:30Z</time><name>Bench</name><desc>nice view</desc></wpt>\n"
                + "<trk><name>Morning</name><trkseg>" + trkpt(47.0, "10:00:00") + trkpt(47.001, "10:01:00") + trkpt(47.002, "10:02:00")
                + "</trkseg><trkseg>" + trkpt(47.003, "10:10:00") + trkpt(47.004, "10:11:00") + "</trkseg></trk>\n"
                + "<trk><name>Evening</name><trkseg>" + trkpt(46.0, "18:00:00") + trkpt(46.001, "18:01:00") + "</trkseg></trk>\n</gpx>\n").toPath(), sent.toPath());
        // The authority string must match the FileProvider declared for the app, or getUriForFile
        // cannot map the file.
        Intent view = new Intent(Intent.ACTION_VIEW, FileProvider.getUriForFile(app(), "com.valsara.geotrack.provider", sent));
        ImportActivity opened = Robolectric.buildActivity(ImportActivity.class, view).setup().get();
        Intent next = shadowOf(opened).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // its copy in the cache, under its own name
        File gpx = new File(app().getCacheDir(), "lake.gpx");
        assertEquals(Uri.fromFile(gpx), next.getData());
        assertTrue(opened.isFinishing());

        ActivityController<MainActivity> running = mainController(next);
        MainActivity main = running.get();
        awaitDialog("Import done");
        // The expected date uses the JVM's default locale and time zone, as the dialog's format
        // does, so the assertion holds anywhere.
        String date = DateFormat.getDateTimeInstance().format(new Date(new DateTime("2020-05-04T09:00:00Z").getDate().getTime()));
        // The counts, traced: 2 tracks; Morning's 2 segments plus Evening's 1 make 3; 3 + 2 + 2
        // points make 7; and 1 waypoint.
        assertEquals(gpx + "\n\nName: Lake tour\nDate: " + date + "\nTracks: 2\nSegments: 3\nPoints: 7\nWaypoints: 1", dialogText(R.id.content_text));
        press(R.id.positive_button);
        // one recorded trip per track, newest first in the trips tab, with the points and the waypoint
        assertEquals("Evening", text(list(tab(main, TripsFragment.class)).getChildAt(0), R.id.tripName));
        TripRecord[] imported = new TripRecord[2];
        for (long id : trips().getSelectedTrips(-1L)) {
            TripRecord trip = trips().getTrip(id);
            // Sorts the two trips by name: Morning at index 0, Evening at index 1.
            imported[trip.getName().equals("Morning") ? 0 : 1] = trip;
        }
        // timestamp2 is the time of Morning's first track point.
        assertEquals(new DateTime("2020-05-04T10:00:00Z").getDate().getTime(), imported[0].getTimestamp2());
        // The expected 5 is also Morning's point count across both segments, 3 + 2.
        assertEquals(5, imported[0].getVisits());
        // One list per segment plus a final empty list: [3, 2, 0] for Morning and [2, 0] for
        // Evening.
        assertEquals("[3, 2, 0]", sizes(replay(imported[0])));
        assertEquals("[2, 0]", sizes(replay(imported[1])));
        long[] waypoints = trips().getWaypointsOfTrip(imported[0].getTimestamp());
        assertEquals(1, waypoints.length);
        TripWaypoint bench = trips().getWaypoint(waypoints[0]);
        // The waypoint keeps its name, its desc as the note, its latitude and its elevation, and
        // it belongs to Morning.
        assertEquals("Bench nice view 47.0015 505.0", bench.getName() + " " + bench.getNote() + " " + bench.getLatitude() + " " + bench.getAltitude());

        // a broken file opened next, from its path, reaches the running main screen
        File broken = download("broken.gpx", "<?xml version='1.0' encoding='UTF-8'?>\n<gpx version=\"1.1\">\n<trk><trkseg><trkpt lat=\"x\" lon=\"2\"/></trkseg></trk>\n</gpx>\n");
        opened = Robolectric.buildActivity(ImportActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(broken))).setup().get();
        // as Android delivers it to the singleTask activity: paused, the new intent, resumed
        running.pause().newIntent(shadowOf(opened).getNextStartedActivity()).resume();
        awaitDialog("Import failed");
        String message = dialogText(R.id.content_text);
        assertTrue(message, message.startsWith(broken + " could not be imported:\nAttribute not valid: lat (line 3, column"));
    }
}
