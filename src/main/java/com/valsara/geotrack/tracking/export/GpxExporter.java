/*
 * Turns a sequence of export callbacks into GPX 1.1 XML. onEvent writes the header and metadata,
 * onSummary writes waypoint elements, and the trip, segment and point callbacks write nested trk,
 * trkseg and trkpt elements; onFinish closes the root. Each callback returns at once when
 * getLastError is non-null and passes any IOException to setError. The progress counter, output
 * and step list come from ExportWriter and are shared by all callbacks; onTripEnd writes the step
 * list and then empties it.
 */
package com.valsara.geotrack.tracking.export;

import com.valsara.geotrack.common.progress.ProgressInputStream;
import com.valsara.geotrack.trip.beans.TripRecord;
import com.valsara.geotrack.trip.beans.TripWaypoint;
import com.valsara.xmlschema.DateTime;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import kotlin.jvm.internal.Intrinsics;

/**
 * Writes trips as GPX 1.1 text. The output is well-formed only when callbacks arrive in this
 * order: onEvent once; then, per trip, onTripStart, paired nextSegment/finishSegment calls around
 * addPoint, and onTripEnd; finally onFinish. The GPX 1.1 schema requires waypoints before tracks,
 * so onSummary calls must all come before the first onTripStart.
 */
public final class GpxExporter extends ExportWriter {
    /**
     * When true, onTripEnd writes each trip's step list as gtk:step elements inside the track's
     * extensions.
     */
    private final boolean includeSteps;
    /**
     * When true, onSummary may embed the waypoint's note and audio files as gtk extension
     * elements.
     */
    private final boolean includeMedia;

    /**
     * ExportWriter receives output, totalBytes and onProgress and keeps the progress counter that
     * every callback advances.
     */
    public GpxExporter(OutputStream output, long totalBytes, boolean includeSteps, boolean includeMedia, ProgressInputStream.ProgressCallback onProgress) {
        super(output, totalBytes, onProgress);
        this.includeSteps = includeSteps;
        this.includeMedia = includeMedia;
    }

    // escapes text for use as XML element content
    private static String escapeXml(Object value) {
        String text = String.valueOf(value);
        // The ampersand is replaced first so the entities added by the later replaces are not
        // escaped again: "a<b & c" becomes "a&lt;b &amp; c". Quotes are left as they are, so this
        // fits element content only.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    @Override
    public void addPoint(long time, float lati, float longe, float alti) {
        // Returning here once an error is set keeps a failed export from writing more fragments
        // after the write that failed.
        if (getLastError() != null) {
            return;
        }
        // Progress advances by one per point or waypoint and by the count of each step record, as
        // the total counts them, not per byte. It is reported before writing, so an item whose
        // write fails is still counted.
        setBytesWritten(getBytesWritten() + 1);
        getProgressListener().onProgress(getTotalBytes(), getBytesWritten());
        try {
            // Coordinates are floats appended in their decimal string form, so 47.5 and 8.25 give
            // lat="47.5" lon="8.25".
            helpers.writeString(getOutput(), "      <trkpt lat=\"" + lati + "\" lon=\"" + longe + "\">\n");
            // A NaN altitude marks a point without height, and the optional ele element is then
            // left out.
            if (!Float.isNaN(alti)) {
                helpers.writeString(getOutput(), "        <ele>" + alti + "</ele>\n");
            }
            helpers.writeString(getOutput(), "        <time>" + DateTime.format(time) + "</time>\n");
            helpers.writeString(getOutput(), "      </trkpt>\n");
        } catch (IOException ex) {
            setError(ex);
        }
    }

    @Override
    public void onTripStart(TripRecord rec, int color) {
        if (getLastError() != null) {
            return;
        }
        try {
            helpers.writeString(getOutput(), "  <trk>\n");
            // Only the trip name comes from the record and is escaped; the src and link lines are
            // fixed text.
            helpers.writeString(getOutput(), "    <name>" + escapeXml(rec.getName()) + "</name>\n");
            helpers.writeString(getOutput(), "    <src>Recorded by GeoTrack for Android</src>\n");
            helpers.writeString(getOutput(), "    <link href=\"https://play.google.com/store/apps/details?id=com.valsara.geotrack\" />\n");
        } catch (IOException ex) {
            setError(ex);
        }
    }

    @Override
    public void onSummary(TripWaypoint rec) {
        if (getLastError() != null) {
            return;
        }
        // Each waypoint counts as one progress unit, as each track point does.
        setBytesWritten(getBytesWritten() + 1);
        getProgressListener().onProgress(getTotalBytes(), getBytesWritten());
        try {
            helpers.writeString(getOutput(), "  <wpt lat=\"" + rec.getLatitude() + "\" lon=\"" + rec.getLongitude() + "\">\n");
            // Optional children are written in the order GPX requires for waypoints: ele, time,
            // name, desc, then extensions.
            if (rec.hasAltitude()) {
                helpers.writeString(getOutput(), "    <ele>" + rec.getAltitude() + "</ele>\n");
            }
            long t = rec.getTime();
            // A time of 0 is treated as absent, and no time element is written.
            if (t != 0) {
                helpers.writeString(getOutput(), "    <time>" + DateTime.format(t) + "</time>\n");
            }
            // An empty name or note is left out rather than written as an empty element.
            if (!Intrinsics.areEqual("", rec.getName())) {
                helpers.writeString(getOutput(), "    <name>" + escapeXml(rec.getName()) + "</name>\n");
            }
            if (!Intrinsics.areEqual("", rec.getNote())) {
                helpers.writeString(getOutput(), "    <desc>" + escapeXml(rec.getNote()) + "</desc>\n");
            }
            File noteFile = rec.getNoteFile();
            File audioFile = rec.getAudioFile();
            // The extensions block is written only when media is requested and at least one of the
            // two files exists; both files are then passed to writeTaggedFile.
            if (includeMedia && (audioFile.exists() || noteFile.exists())) {
                helpers.writeString(getOutput(), "    <extensions>\n");
                // gtk:wbk is written as 1 for completed waypoints and left out otherwise.
                if (rec.isCompleted()) {
                    helpers.writeString(getOutput(), "      <gtk:wbk>1</gtk:wbk>\n");
                }
                helpers.writeTaggedFile(getOutput(), "      <gtk:note>", noteFile, "</gtk:note>\n");
                helpers.writeTaggedFile(getOutput(), "      <gtk:audio>", audioFile, "</gtk:audio>\n");
                helpers.writeString(getOutput(), "    </extensions>\n");
            }
            helpers.writeString(getOutput(), "  </wpt>\n");
        } catch (IOException ex) {
            setError(ex);
        }
    }

    @Override
    public void onEvent(String name, long timestamp, int colors) {
        if (getLastError() != null) {
            return;
        }
        try {
            // The gtk namespace declared on the root element lets onSummary and onTripEnd write
            // gtk elements anywhere below it.
            helpers.writeString(getOutput(), "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n");
            // The creator attribute carries the version string from
            // TripReportListener.versionInfo.
            helpers.writeString(getOutput(), "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" xmlns:gtk=\"http://www.tracker.example/gpx/geotrack\" "
                    + "creator=\"" + TripReportListener.versionInfo.getVersion()
                    + "\" version=\"1.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
                    + "xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\n");
            helpers.writeString(getOutput(), "  <metadata>\n");
            helpers.writeString(getOutput(), "    <name>" + escapeXml(name) + "</name>\n");
            helpers.writeString(getOutput(), "    <author>\n");
            helpers.writeString(getOutput(), "      <name>Recorded by GeoTrack for Android</name>\n");
            helpers.writeString(getOutput(), "      <link href=\"https://play.google.com/store/apps/details?id=com.valsara.geotrack\" />\n");
            helpers.writeString(getOutput(), "    </author>\n");
            helpers.writeString(getOutput(), "    <link href=\"https://play.google.com/store/apps/details?id=com.valsara.geotrack\" />\n");
            // The metadata time is the timestamp passed in, not the time of any point.
            helpers.writeString(getOutput(), "    <time>" + DateTime.format(timestamp) + "</time>\n");
            helpers.writeString(getOutput(), "  </metadata>\n");
        } catch (IOException ex) {
            setError(ex);
        }
    }

    @Override
    public void nextSegment() {
        if (getLastError() != null) {
            return;
        }
        try {
            // Each trkseg opened here must be closed by finishSegment before onTripEnd writes the
            // closing trk tag.
            helpers.writeString(getOutput(), "    <trkseg>\n");
        } catch (IOException ex) {
            setError(ex);
        }
    }

    @Override
    public void finishSegment() {
        if (getLastError() != null) {
            return;
        }
        try {
            helpers.writeString(getOutput(), "    </trkseg>\n");
        } catch (IOException ex) {
            setError(ex);
        }
    }

    @Override
    public void onTripEnd() {
        if (getLastError() != null) {
            return;
        }
        try {
            // Steps are written only when requested and when the list is non-empty; when
            // includeSteps is false the list is left unchanged here.
            if (includeSteps && getPoints().size() > 0) {
                helpers.writeString(getOutput(), "    <extensions>\n");
                for (TrackStep step : getPoints()) {
                    // Progress advances by each step's count, so steps of 120 and 80 add 200.
                    setBytesWritten(getBytesWritten() + step.getCount());
                    getProgressListener().onProgress(getTotalBytes(), getBytesWritten());
                    helpers.writeString(getOutput(), "      <gtk:step>\n");
                    helpers.writeString(getOutput(), "        <gtk:time>" + DateTime.format(step.getTime()) + "</gtk:time>\n");
                    helpers.writeString(getOutput(), "        <gtk:count>" + step.getCount() + "</gtk:count>\n");
                    helpers.writeString(getOutput(), "      </gtk:step>\n");
                }
                helpers.writeString(getOutput(), "    </extensions>\n");
                // Clearing after writing keeps one trip's steps from being repeated under the next
                // trip.
                getPoints().clear();
            }
            // The trk element opened in onTripStart is closed here, after its segments and any
            // extensions.
            helpers.writeString(getOutput(), "  </trk>\n");
        } catch (IOException ex) {
            setError(ex);
        }
    }

    @Override
    public void onFinish() {
        if (getLastError() != null) {
            return;
        }
        try {
            // The closing tag is the last text written and has no trailing newline.
            helpers.writeString(getOutput(), "</gpx>");
        } catch (IOException ex) {
            setError(ex);
        }
    }
}
