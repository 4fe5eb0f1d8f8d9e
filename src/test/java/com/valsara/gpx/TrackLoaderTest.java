/*
 * Writes small GPX, KML and KMZ files into a temporary folder, loads each through TrackLoader, and
 * checks the Trip model it returns. The checks cover names and dates, track, segment and point
 * counts, and coordinates, times and altitudes. They also cover step counts, waypoints with their
 * flag and base64 note, and the ParseErrorCode raised for each kind of broken file. setUp
 * registers the application and builds the GeoidGrid that every load receives and that the KML
 * altitude checks compare against. The progress callback keeps only the latest byte totals in a
 * two-slot array.
 */
package com.valsara.gpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.norrifen.base64.Base64EncodingStream;
import com.valsara.geotrack.common.AppContextHolder;
import com.valsara.geotrack.common.geoid.GeoLocation;
import com.valsara.geotrack.common.geoid.GeoidGrid;
import com.valsara.geotrack.common.progress.ProgressInputStream;
import com.valsara.geotrack.trip.model.Track;
import com.valsara.geotrack.trip.model.TrackSegment;
import com.valsara.geotrack.trip.model.Trip;
import com.valsara.geotrack.trip.model.WayPoint;
import com.valsara.xmlschema.DateTime;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackLoaderTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Slot 0 holds the total bytes and slot 1 the bytes read; onBytesRead updates only slot 1.
     */
    private final long[] progress = new long[2];
    private final ProgressInputStream.ProgressCallback callback = new ProgressInputStream.ProgressCallback() {
        @Override public void onBytesRead(long bytesRead) { progress[1] = bytesRead; }
        @Override public void onProgress(long totalBytes, long bytesRead) { progress[0] = totalBytes; progress[1] = bytesRead; }
    };
    private GeoidGrid geoid;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        AppContextHolder.companion.getOrCreate(app);
        geoid = GeoidGrid.Companion.getOrCreate(app);
    }

    /**
     * Encodes text as UTF-8 and then base64, the form the note elements carry; the output is read
     * only after the encoder has been closed.
     */
    private static String base64(String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (Base64EncodingStream enc = new Base64EncodingStream(out, 76)) {
            enc.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return out.toString("US-ASCII");
    }

    private File write(String name, String content) throws Exception {
        File f = folder.newFile(name);
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * Flattens all segments of a track into one list, in segment order.
     */
    private static List<GeoLocation> points(Track track) {
        List<GeoLocation> all = new ArrayList<>();
        for (TrackSegment s : track.getSegments()) for (GeoLocation l : s.getLocations()) all.add(l);
        return all;
    }

    private static WayPoint onlyWayPoint(Trip trip) {
        // Returns the first waypoint of the first track that has any, without checking that it is
        // the only one.
        for (Track t : trip.getTracks()) for (WayPoint w : t.getWayPoints()) return w;
        throw new AssertionError("no waypoint");
    }

    private static long time(String xsd) throws Exception {
        // Converts an XML Schema date-time text to epoch milliseconds for comparison with loaded
        // times.
        return new DateTime(xsd).getDate().getTime();
    }

    @Test
    public void gpxFileLoadsTracksSegmentsStepsAndWaypointWithNote() throws Exception {
        // The file has one waypoint with a flag and a note, and one track of two segments. The
        // first segment has two points with altitudes. The second has one point without ele, whose
        // time has a +01:00 offset. The step extension holds 120 steps.
        File gpx = write("walk.gpx", "<?xml version='1.0' encoding='UTF-8'?>\n"
                + "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" xmlns:gtk=\"urn:gtk\" version=\"1.1\">\n"
                + "  <metadata><name>Lake walk</name><time>2020-05-04T10:00:00Z</time></metadata>\n"
                + "  <wpt lat=\"47.0005\" lon=\"8.0005\"><ele>410.5</ele><time>2020-05-04T10:00:30Z</time>"
                + "<name>Bench</name><desc>nice view</desc>"
                + "<extensions><gtk:note>" + base64("Sit here.\nLook west.") + "</gtk:note><gtk:wbk>1</gtk:wbk></extensions></wpt>\n"
                + "  <trk><name>Morning</name>\n"
                + "    <trkseg><trkpt lat=\"47.0\" lon=\"8.0\"><ele>400</ele><time>2020-05-04T10:00:00Z</time></trkpt>\n"
                + "      <trkpt lat=\"47.001\" lon=\"8.001\"><ele>401.5</ele><time>2020-05-04T10:01:00.250Z</time></trkpt></trkseg>\n"
                + "    <trkseg><trkpt lat=\"47.002\" lon=\"8.002\"><time>2020-05-04T10:05:00+01:00</time></trkpt></trkseg>\n"
                + "    <extensions><gtk:step><gtk:time>2020-05-04T10:01:00Z</gtk:time><gtk:count>120</gtk:count></gtk:step></extensions>\n"
                + "  </trk>\n</gpx>\n");
        Trip trip = TrackLoader.INSTANCE.loadTrack(gpx, callback, geoid);

        assertEquals("Lake walk", trip.getName());
        assertEquals(time("2020-05-04T10:00:00Z"), trip.getDate());
        assertEquals(1, trip.getTrackCount());
        assertEquals(2, trip.getSegmentCount());
        assertEquals(3, trip.getLocationCount());
        assertEquals(120, trip.getStepCount());
        Track track = trip.getTrack(0);
        assertEquals("Morning", track.getName());
        List<GeoLocation> pts = points(track);
        assertEquals(47.001, pts.get(1).getLatitude(), 1e-9);
        assertEquals(8.001, pts.get(1).getLongitude(), 1e-9);
        assertEquals(401.5, pts.get(1).getAltitude(), 1e-9);
        // The .250 fraction adds 250 ms to the whole second.
        assertEquals(time("2020-05-04T10:01:00Z") + 250, pts.get(1).getTime());
        // 10:05 at +01:00 is 09:05 UTC.
        assertEquals(time("2020-05-04T09:05:00Z"), pts.get(2).getTime());
        // With no ele element, the altitude is NaN, not zero.
        assertTrue(Double.isNaN(pts.get(2).getAltitude()));

        WayPoint wpt = onlyWayPoint(trip);
        assertEquals("Bench", wpt.getName());
        assertEquals("nice view", wpt.getDescription());
        // The waypoint carries gtk:wbk set to 1 and is expected to come out flagged.
        assertTrue(wpt.isFlagged());
        assertEquals(410.5, wpt.getLocation().getAltitude(), 1e-9);
        assertTrue(wpt.hasNote());
        assertFalse(wpt.hasAudio());
        // The base64 note is decoded and written to a note file.
        assertEquals("Sit here.\nLook west.", new String(Files.readAllBytes(wpt.getNoteFile().toPath()), StandardCharsets.UTF_8));
        // After loading, the last reported total equals the file's size in bytes.
        assertEquals(gpx.length(), progress[0]);
    }

    /**
     * The template has two %s slots: the base64 note of the Hut placemark, then the altitude of
     * the first gx:coord. The third coordinate has no altitude at all, and coordinates give
     * longitude first.
     */
    private static final String KML = "<?xml version='1.0' encoding='UTF-8'?>\n"
            + "<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\">\n"
            + "<Document><name>Ridge</name>\n"
            + "  <Placemark><name>Hut</name><description>closed</description>"
            + "<TimeStamp><when>2021-07-01T08:30:00Z</when></TimeStamp><Point><coordinates>7.5,46.5,2000</coordinates></Point>"
            + "<ExtendedData><note>%s</note></ExtendedData></Placemark>\n"
            + "  <Placemark><name>Climb</name><gx:MultiTrack><altitudeMode>absolute</altitudeMode>\n"
            + "    <gx:Track><gx:coord>7.5 46.4 %s</gx:coord><when>2021-07-01T08:00:00Z</when>"
            + "<gx:coord>7.51 46.41 1550</gx:coord><when>2021-07-01T08:10:00Z</when></gx:Track>\n"
            + "    <gx:Track><gx:coord>7.52 46.42</gx:coord><when>2021-07-01T09:00:00Z</when></gx:Track>\n"
            + "  </gx:MultiTrack></Placemark>\n"
            + "</Document></kml>\n";

    private void checkKmlTrip(Trip trip) {
        assertEquals("Ridge", trip.getName());
        assertEquals(1, trip.getTrackCount());
        assertEquals(2, trip.getSegmentCount());
        assertEquals(3, trip.getLocationCount());
        List<GeoLocation> pts = points(trip.getTrack(0));
        // gx:coord lists longitude, latitude, altitude, so "7.51 46.41 1550" gives latitude 46.41.
        assertEquals(46.41, pts.get(1).getLatitude(), 1e-9);
        assertEquals(7.51, pts.get(1).getLongitude(), 1e-9);
        // absolute altitudes are ellipsoid heights: the EGM96 undulation there (about 50 m) is added
        double undulation = pts.get(1).getAltitude() - 1550;
        assertTrue(String.valueOf(undulation), undulation > 45 && undulation < 55);
        WayPoint hut = onlyWayPoint(trip);
        assertEquals("Hut", hut.getName());
        assertEquals("closed", hut.getDescription());
        // The Point's 2000 m gets the grid height at latitude 46.5, longitude 7.5 added, and must
        // match the grid exactly.
        assertEquals(2000 + geoid.interpolateHeight(46.5, 7.5), hut.getLocation().getAltitude(), 1e-9);
        assertTrue(hut.hasNote());
    }

    @Test
    public void kmlAndKmzFilesLoadTheSameTrip() throws Exception {
        // Fills in the note text first, then 1500 m for the first coordinate.
        String kml = String.format(KML, base64("Key under the mat"), "1500");
        checkKmlTrip(TrackLoader.INSTANCE.loadTrack(write("ridge.kml", kml), callback, geoid));

        File kmz = folder.newFile("ridge.kmz");
        // A KMZ here is a zip holding the same text as its doc.kml entry.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(kmz))) {
            zip.putNextEntry(new ZipEntry("doc.kml"));
            zip.write(kml.getBytes(StandardCharsets.UTF_8));
        }
        Trip trip = TrackLoader.INSTANCE.loadTrack(kmz, callback, geoid);
        checkKmlTrip(trip);
        // Only the KMZ load's note content is read back.
        assertEquals("Key under the mat", new String(Files.readAllBytes(onlyWayPoint(trip).getNoteFile().toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void otherToolsExtensionsAreSkippedAndAFractionRoundingUpCarriesIntoTheSecond() throws Exception {
        // The waypoint's extensions hold another namespace's element before gtk:wbk, and the
        // second point's time ends in .9999 s.
        File gpx = write("other.gpx", "<gpx xmlns:gtk=\"urn:gtk\" xmlns:x=\"urn:x\" version=\"1.1\"><wpt lat=\"47.0005\" lon=\"8.0005\">"
                + "<time>2020-05-04T10:00:30Z</time><extensions><x:WaypointExtension><x:DisplayMode>Symbol</x:DisplayMode>"
                + "</x:WaypointExtension><gtk:wbk>1</gtk:wbk></extensions></wpt><trk><trkseg>"
                + "<trkpt lat=\"47.0\" lon=\"8.0\"><time>2020-05-04T10:00:00Z</time></trkpt>"
                + "<trkpt lat=\"47.001\" lon=\"8.001\"><time>2020-05-04T10:00:59.9999Z</time></trkpt></trkseg></trk></gpx>");
        Trip trip = TrackLoader.INSTANCE.loadTrack(gpx, callback, geoid);
        assertEquals(2, trip.getLocationCount());
        // The flag is still read after the foreign extension is skipped.
        assertTrue(onlyWayPoint(trip).isFlagged());
        // 59.9999 s rounds up to 60 s, which carries into the minute and gives 10:01:00 exactly.
        assertEquals(time("2020-05-04T10:01:00Z"), points(trip.getTrack(0)).get(1).getTime());

        // A Data element inside ExtendedData must not change what checkKmlTrip sees.
        String kml = String.format(KML, base64("Key under the mat"), "1500")
                .replace("<ExtendedData>", "<ExtendedData><Data name=\"sym\"><value>hut</value></Data>");
        checkKmlTrip(TrackLoader.INSTANCE.loadTrack(write("data.kml", kml), callback, geoid));
    }

    @Test
    public void geoidHeightIsInterpolatedBetweenGridRows() throws Exception {
        // Rows 0.25 degree apart at a fixed longitude on the grid: 46.45 lies one fifth of the way
        // from the 46.5 row down to the 46.25 row.
        double north = geoid.interpolateHeight(46.5, 7.5);
        double south = geoid.interpolateHeight(46.25, 7.5);
        // Distinct heights keep the interpolation check from passing on a flat grid.
        assertTrue(north != south);
        // 46.45 lies 0.05 of a 0.25 row gap below 46.5, so the north row weighs 1 − 0.05/0.25 =
        // 0.8.
        assertEquals(0.8 * north + 0.2 * south, geoid.interpolateHeight(46.45, 7.5), 1e-9);
    }

    private static void assertParseError(ParseErrorCode code, Runnable load) {
        // fail sits inside the try, so a load that returns normally fails the test; only
        // XmlParseException is caught and its code compared.
        try {
            load.run();
            fail("no parse error");
        } catch (XmlParseException e) {
            assertEquals(code, e.getCode());
        }
    }

    @Test
    public void brokenFilesEndInTheirParseErrorCode() throws Exception {
        // A trkpt with no time element.
        File noTime = write("a.gpx", "<gpx version=\"1.1\"><trk><trkseg><trkpt lat=\"1\" lon=\"2\"></trkpt></trkseg></trk></gpx>");
        assertParseError(ParseErrorCode.StartTagExpected, () -> TrackLoader.INSTANCE.loadTrack(noTime, callback, geoid));
        File badLat = write("b.gpx", "<gpx version=\"1.1\"><trk><trkseg><trkpt lat=\"x\" lon=\"2\"/></trkseg></trk></gpx>");
        assertParseError(ParseErrorCode.IllegalAttribute, () -> TrackLoader.INSTANCE.loadTrack(badLat, callback, geoid));
        // Only the version attribute differs from a valid 1.1 file.
        File version = write("c.gpx", "<gpx version=\"2.0\"></gpx>");
        assertParseError(ParseErrorCode.IllegalVersion, () -> TrackLoader.INSTANCE.loadTrack(version, callback, geoid));
        // The trk element is never closed before </gpx>.
        File unclosed = write("d.gpx", "<gpx version=\"1.1\"><trk></gpx>");
        assertParseError(ParseErrorCode.ErrorUnmarshalling, () -> TrackLoader.INSTANCE.loadTrack(unclosed, callback, geoid));
        // A KML document with a name but no placemark.
        File empty = write("e.kml", "<kml><Document><name>x</name></Document></kml>");
        assertParseError(ParseErrorCode.NoTrip, () -> TrackLoader.INSTANCE.loadTrack(empty, callback, geoid));
        // The second coordinate's when becomes 8h10, which is not a date-time.
        File badTime = write("f.kml", String.format(KML, "", "1500").replace("08:10:00Z", "8h10"));
        assertParseError(ParseErrorCode.IllegalValue, () -> TrackLoader.INSTANCE.loadTrack(badTime, callback, geoid));
    }
}
