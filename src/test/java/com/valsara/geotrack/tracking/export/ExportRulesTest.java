/*
 * Each test exports trips made by the host's record helper through ExportFactory and reads the
 * written file back as UTF-8 text. Tag order is checked by assertInOrder, which only walks the
 * text forward. The progress callback keeps every total and done pair of the latest export, since
 * export clears the list first.
 */
package com.valsara.geotrack.tracking.export;

import static com.valsara.geotrack.host.TripsHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norrifen.storagemanager.volumes.VolumeManager;
import com.valsara.geotrack.common.progress.ProgressInputStream;
import com.valsara.geotrack.trip.beans.TripRecord;
import com.valsara.geotrack.util.TripFiles;
import com.valsara.xmlschema.DateTime;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the saved files rest on: their names, the GPX order, KML time spans, the progress. */
@RunWith(RobolectricTestRunner.class)
public class ExportRulesTest {
    private final List<long[]> progress = new ArrayList<>();
    private final ProgressInputStream.ProgressCallback callback = new ProgressInputStream.ProgressCallback() {
        @Override public void onBytesRead(long bytesRead) { }
        @Override public void onProgress(long total, long done) { progress.add(new long[] {total, done}); }
    };

    private String export(String type, boolean steps, TripRecord... records) throws Throwable {
        progress.clear();
        // All trips go into one file named by "Both", which the GPX metadata name shows. The steps
        // flag decides whether step data and step progress are written.
        File file = ExportFactory.instance.exportTrips(app(), type, false, records, "Both", steps, false, callback);
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void assertInOrder(String text, int from, String... parts) {
        for (String part : parts) {
            // The search starts where the previous part ended; for "<trk>" found at 100, the next
            // search begins at 105.
            int at = text.indexOf(part, from);
            assertTrue(part + " after " + from, at >= from);
            from = at + part.length();
        }
    }

    @Test
    public void fileNamesAreSanitisedAndGpxKeepsTheSchemaOrder() throws Throwable {
        File trips = new File(VolumeManager.INSTANCE.getPhoneRoot(app()), "MyTrips");
        // Pairs of raw name and expected file. The listed characters become _, - or !. Device
        // names such as con1, LPT9, nul and prn get a $ before the extension, while console and
        // con0 keep their names.
        String[][] names = {{"a/b\\c:d*e?f<g>h|i^j", "a_b_c-d_e_f_g_h!i_j.gpx"}, {"con1", "con1$.gpx"}, {"LPT9", "LPT9$.gpx"},
                {"nul", "nul$.gpx"}, {"prn", "prn$.gpx"}, {"console", "console.gpx"}, {"con0", "con0.gpx"}};
        for (String[] name : names) assertEquals(new File(trips, name[1]), TripFiles.INSTANCE.getTripFile(false, name[0], "gpx", app()));

        TripRecord first = record("First", 47.0, 25, 3, 2);
        TripRecord second = record("Second", 46.0, 0, 2);
        String gpx = export("gpx", true, first, second);
        // metadata, every waypoint, then the tracks; within each, the schema's order
        assertInOrder(gpx, 0, "<metadata>", "<name>Both</name>", "<time>", "</metadata>",
                "<wpt ", "<ele>", "<time>", "<name>Stop 3</name>", "<desc>after 3 fixes &amp; a &lt;rest&gt;</desc>", "</wpt>",
                "<wpt ", "<wpt ", "</wpt>",
                "<trk>", "<name>First</name>", "<src>", "<link ", "<trkseg>", "<trkpt ", "<ele>", "<time>", "</trkpt>", "</trkseg>", "<trkseg>", "</trkseg>",
                "<extensions>", "<gtk:step>", "<gtk:time>", "<gtk:count>25</gtk:count>", "</extensions>", "</trk>",
                "<trk>", "<name>Second</name>", "<trkseg>", "</trkseg>", "</trk>", "</gpx>");
        // No waypoint follows the first track, so all waypoints come before the tracks.
        assertEquals(-1, gpx.indexOf("<wpt ", gpx.indexOf("<trk>")));
        // Splitting on "<trk>" gives one more piece than there are tracks.
        assertEquals(2, gpx.split("<trk>").length - 1);
    }

    @Test
    public void kmlTimeSpanCoversEachTripAndProgressEndsAtItsTotal() throws Throwable {
        TripRecord first = record("First", 47.0, 25, 3, 2);
        TripRecord second = record("Second", 46.0, 0, 2);
        String kml = export("kml", false, first, second);
        for (TripRecord trip : new TripRecord[] {first, second}) {
            List<List<double[]>> replayed = replay(trip);
            List<double[]> fixes = new ArrayList<>();
            // The expected span uses the fixes of every replayed segment except the last; index 2
            // of each fix is its time in milliseconds.
            for (List<double[]> segment : replayed.subList(0, replayed.size() - 1)) fixes.addAll(segment);
            // Searching from the trip's name keeps each span check inside that trip's placemark.
            int placemark = kml.indexOf("<name>" + trip.getName() + "</name>");
            assertInOrder(kml, placemark, "<gx:MultiTrack>", "</gx:MultiTrack>", "<TimeSpan>",
                    "<begin>" + DateTime.format((long) fixes.get(0)[2]) + "</begin>",
                    "<end>" + DateTime.format((long) fixes.get(fixes.size() - 1)[2]) + "</end>", "</Placemark>");
        }

        // one step of progress per point and waypoint, and per step counted when steps are saved
        int points = 7, waypoints = 3, steps = 50;
        // The first report gives the total, 10 here, with nothing done yet.
        assertEquals(points + waypoints, progress.get(0)[0]);
        assertEquals(0, progress.get(0)[1]);
        assertEquals(points + waypoints, progress.get(progress.size() - 1)[1]);
        // The same trips exported as GPX with steps add one progress step for each of the 50
        // steps.
        export("gpx", true, first, second);
        assertEquals(points + waypoints + steps, progress.get(0)[0]);
        assertEquals(points + waypoints + steps, progress.get(progress.size() - 1)[1]);
    }
}
