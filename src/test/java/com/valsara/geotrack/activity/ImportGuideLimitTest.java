/*
 * Checks the guide-point limit on import. A stored trip first gets 8 favourite waypoints. Then a
 * GPX file with 3 waypoints, each carrying a base64 note in a gtk extension, is opened through
 * MainActivity using the TripsHost helpers. With 8 + 2 = 10 guide points, the third imported
 * waypoint is reported as not kept. The check then reads the imported waypoints back, skipping the
 * guided trip.
 */
package com.valsara.geotrack.activity;

import static com.valsara.geotrack.host.TripsHost.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import com.valsara.geotrack.R;
import com.valsara.geotrack.common.AppContextHolder;
import com.valsara.geotrack.host.DebugBuild;
import com.valsara.geotrack.trip.beans.TripRecord;
import com.valsara.geotrack.trip.beans.TripWaypoint;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** In the debug build, imported waypoints with a note become guide points up to the locked guide's 10. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DebugBuild.class, instrumentedPackages = "com.valsara.geotrack.common.Assertions")
public class ImportGuideLimitTest {
    @Test
    public void notedWaypointsBecomeGuidePointsWithTheirNotesUpToTheLimit() throws Exception {
        TripRecord guided = record("Guided", 47.0, 0, 2);
        for (int i = 0; i < 8; i++) {
            // Waypoints attach through the trip's timestamp and are spread 0.001 degrees of
            // longitude apart.
            TripWaypoint point = new TripWaypoint(guided.getTimestamp(), 47.0, 8.0 + i * 0.001, 1_000L, 400);
            point.setFavorite(true);
            trips().insertWaypoint(point);
        }
        StringBuilder gpx = new StringBuilder("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" xmlns:gtk=\"urn:gtk\" version=\"1.1\">\n");
        for (int i = 1; i <= 3; i++) {
            // Waypoint i lies at latitude 46.00i with minute i of the time and the name "Note i",
            // and its note is "Read me i" in UTF-8, base64 encoded.
            gpx.append("<wpt lat=\"46.00").append(i).append("\" lon=\"8.0\"><time>2020-05-04T10:0").append(i).append(":00Z</time><name>Note ").append(i)
                    .append("</name><extensions><gtk:note>").append(Base64.getEncoder().encodeToString(("Read me " + i).getBytes(StandardCharsets.UTF_8)))
                    .append("</gtk:note></extensions></wpt>\n");
        }
        // A one-point track, so the import also makes a trip to hold the waypoints that the check
        // reads back.
        gpx.append("<trk><name>Notes</name><trkseg><trkpt lat=\"46.0\" lon=\"8.0\"><time>2020-05-04T10:00:00Z</time></trkpt></trkseg></trk></gpx>");

        startMain(new Intent(Intent.ACTION_VIEW, Uri.fromFile(download("notes.gpx", gpx.toString()))));
        awaitDialog("Import done");
        press(R.id.positive_button);
        awaitDialog("Guide points not kept");
        assertEquals("1 waypoints with a note or audio were not kept as guide points", dialogText(R.id.whyMsg));

        List<String> imported = new ArrayList<>();
        for (long trip : trips().getSelectedTrips(-1L)) {
            if (trip == guided.getTimestamp()) continue;
            for (long id : trips().getWaypointsOfTrip(trip)) {
                TripWaypoint point = trips().getWaypoint(id);
                // Favourites are listed with their note file's text and the others by name alone,
                // so the bare "Note 3" shows the one not made a guide point.
                imported.add(point.getName() + (point.isFavorite() ? ": " + new String(Files.readAllBytes(point.getNoteFile().toPath()), StandardCharsets.UTF_8) : ""));
            }
        }
        assertEquals(List.of("Note 1: Read me 1", "Note 2: Read me 2", "Note 3"), imported);
        // no parsed note is left behind
        assertEquals("[]", Arrays.toString(AppContextHolder.companion.getNoteDir().list((dir, name) -> name.startsWith("tempNote"))));
    }
}
