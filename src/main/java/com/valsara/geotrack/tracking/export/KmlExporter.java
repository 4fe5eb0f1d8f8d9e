/*
 * Turns the same export callbacks into KML 2.2 with gx extension elements. onEvent opens the kml
 * and Document elements and writes one line style per track color. Each trip becomes a Placemark
 * holding a gx:MultiTrack with one gx:Track per segment, and each waypoint becomes a Point
 * Placemark. Every written altitude has the geoid height at its position subtracted from it.
 * addPoint updates the firstTime and lastTime fields, and onTripEnd reads them to write each
 * trip's TimeSpan; each callback does nothing once getLastError is non-null.
 */
package com.valsara.geotrack.tracking.export;

import com.valsara.geotrack.common.geoid.GeoidFactoryKt;
import com.valsara.geotrack.common.geoid.GeoidGrid;
import com.valsara.geotrack.common.progress.ProgressInputStream;
import com.valsara.geotrack.trip.beans.TripRecord;
import com.valsara.geotrack.trip.beans.TripWaypoint;
import com.valsara.xmlschema.DateTime;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output, progress counting, error state and the step list come from ExportWriter, as they do for
 * GpxExporter.
 */
public final class KmlExporter extends ExportWriter {
    public static final Companion Companion = new Companion();
    /**
     * Each entry is an 8-digit hex KML color, which KML reads as alpha, blue, green and red;
     * onEvent cycles through the entries by style number.
     */
    private static final String[] TRACK_COLORS = {"ff006dff", "ffff97ff", "ff6dc200", "ff5ae1f7", "ffff7bff"};
    private final boolean includeSteps;
    private final boolean includeMedia;
    /**
     * Supplies the geoid height at a latitude and longitude, which is subtracted from each
     * altitude before it is written.
     */
    private final GeoidGrid geoidModel;
    /**
     * A value of -1 means no point of the current trip has been written yet. Both fields are reset
     * in onEvent and at each onTripStart, so each trip's TimeSpan covers its own points.
     */
    private long firstTime;
    /**
     * lastTime holds the largest point time seen, not the time of the last point written, whereas
     * firstTime holds the time of the first point written.
     */
    private long lastTime;

    public KmlExporter(OutputStream output, long totalBytes, boolean includeSteps, boolean includeMedia, ProgressInputStream.ProgressCallback onProgress) {
        super(output, totalBytes, onProgress);
        this.includeSteps = includeSteps;
        this.includeMedia = includeMedia;
        // The geoid model is obtained once per exporter and reused for every point and waypoint.
        geoidModel = GeoidFactoryKt.getGeoid();
        firstTime = -1;
        lastTime = -1;
    }

    // escapes text for use as XML element content
    private static String escapeXml(Object value) {
        String text = String.valueOf(value);
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    @Override
    public void addPoint(long time, float lati, float longe, float alti) {
        if (getLastError() != null) {
            return;
        }
        setBytesWritten(getBytesWritten() + 1);
        getProgressListener().onProgress(getTotalBytes(), getBytesWritten());
        try {
            // Only the trip's first point sets firstTime, so for point times 100, 50 and 200 the
            // TimeSpan runs from 100 to 200.
            if (firstTime < 0) {
                firstTime = time;
            }

            // A missing altitude is written as 0 rather than left out, because a gx:coord always
            // holds longitude, latitude and altitude.
            if (Float.isNaN(alti)) {
                helpers.writeString(getOutput(), "          <gx:coord>" + longe + " " + lati + " 0</gx:coord>\n");
            } else {
                // With an altitude of 150.0 and a geoid height of 40.0, the coordinate is written
                // with 110.0; the subtraction is done in float.
                float geoidHeight = (float) geoidModel.interpolateHeight(lati, longe);
                helpers.writeString(getOutput(), "          <gx:coord>" + longe + " " + lati + " " + (alti - geoidHeight) + "</gx:coord>\n");
            }

            // Each point writes its coord and then its when, so the gx:Track gets one of each per
            // point.
            helpers.writeString(getOutput(), "          <when>" + DateTime.format(time) + "</when>\n");
            // Keeping the maximum means the TimeSpan end is the latest time in the trip even when
            // the points are not in time order.
            if (time > lastTime) {
                lastTime = time;
            }
        } catch (IOException ex) {
            setError(ex);
        }
    }

    @Override
    public void onTripStart(TripRecord rec, int color) {
        if (getLastError() != null) {
            return;
        }
        firstTime = lastTime = -1;
        try {
            helpers.writeString(getOutput(), "    <Placemark>\n");
            // The trip name is escaped; the description and author lines are fixed text and the
            // version string.
            helpers.writeString(getOutput(), "      <name>" + escapeXml(rec.getName()) + "</name>\n");
            helpers.writeString(getOutput(), "      <description>Recorded by GeoTrack for Android</description>\n");
            helpers.writeString(getOutput(), "      <atom:author><atom:name>" + TripReportListener.versionInfo.getVersion() + "</atom:name></atom:author>\n");
            helpers.writeString(getOutput(), "      <atom:link href=\"https://play.google.com/store/apps/details?id=com.valsara.geotrack\" />\n");
            // The style number must lie in 1..colors as passed to onEvent, because only styles
            // trackLine1 up to trackLine<colors> exist; color 3 refers to trackLine3.
            helpers.writeString(getOutput(), "      <styleUrl>#trackLine" + color + "</styleUrl>\n");
            helpers.writeString(getOutput(), "      <gx:MultiTrack>\n");
            // Absolute mode makes viewers use the written, geoid-adjusted altitudes rather than
            // placing the track on the ground.
            helpers.writeString(getOutput(), "        <altitudeMode>absolute</altitudeMode>\n");
            // A value of 0 tells viewers not to join the end of one segment to the start of the
            // next.
            helpers.writeString(getOutput(), "        <gx:interpolate>0</gx:interpolate>\n");
        } catch (IOException ex) {
            setError(ex);
        }
    }

    @Override
    public void onSummary(TripWaypoint rec) {
        if (getLastError() != null) {
            return;
        }
        setBytesWritten(getBytesWritten() + 1);
        getProgressListener().onProgress(getTotalBytes(), getBytesWritten());
        try {
            // The name and description are always written, even when empty, unlike the GPX
            // waypoint.
            helpers.writeString(getOutput(), "    <Placemark>\n");
            helpers.writeString(getOutput(), "      <name>" + escapeXml(rec.getName()) + "</name>\n");
            helpers.writeString(getOutput(), "      <description>" + escapeXml(rec.getNote()) + "</description>\n");
            helpers.writeString(getOutput(), "      <Point>\n");

            double geoidHeight;
            double lati = rec.getLatitude();
            double longe = rec.getLongitude();
            // Without an altitude the height is 0; KML coordinates are comma-separated in
            // longitude, latitude, altitude order.
            if (!rec.hasAltitude()) {
                helpers.writeString(getOutput(), "        <coordinates>" + longe + "," + lati + ",0</coordinates>\n");
            } else {
                geoidHeight = geoidModel.interpolateHeight(lati, longe);
                // the geoid height is rounded to float precision, as for track points
                double geoidAltitude;
                geoidAltitude = (float) geoidHeight;
                // Unlike for track points, this subtraction is done in double: an altitude of
                // 250.0 with a geoid height of 50.0 gives 200.0.
                geoidAltitude = rec.getAltitude() - geoidAltitude;
                helpers.writeString(getOutput(), "        <coordinates>" + longe + "," + lati + "," + geoidAltitude + "</coordinates>\n");
            }
            helpers.writeString(getOutput(), "      </Point>\n");
            helpers.writeString(getOutput(), "      <TimeStamp>\n");
            // The time is written even when it is 0, whereas the GPX exporter leaves it out.
            helpers.writeString(getOutput(), "        <when>" + DateTime.format(rec.getTime()) + "</when>\n");
            helpers.writeString(getOutput(), "      </TimeStamp>\n");
            File noteFile = rec.getNoteFile();
            File audioFile = rec.getAudioFile();
            // Media is embedded under the same conditions as in GpxExporter: it must be requested
            // and at least one of the two files must exist.
            if (includeMedia && (audioFile.exists() || noteFile.exists())) {
                helpers.writeString(getOutput(), "      <ExtendedData xmlns:prefix=\"gtk\">\n");
                if (rec.isCompleted()) {
                    helpers.writeString(getOutput(), "        <gtk:wbk>1</gtk:wbk>\n");
                }
                helpers.writeTaggedFile(getOutput(), "        <gtk:note>", noteFile, "</gtk:note>\n");
                helpers.writeTaggedFile(getOutput(), "        <gtk:audio>", audioFile, "</gtk:audio>\n");
                helpers.writeString(getOutput(), "      </ExtendedData>\n");
            }
            helpers.writeString(getOutput(), "    </Placemark>\n");
        } catch (IOException ex) {
            setError(ex);
        }
    }

    @Override
    public void onEvent(String name, long timestamp, int colors) {
        if (getLastError() != null) {
            return;
        }
        firstTime = lastTime = -1;
        try {
            helpers.writeString(getOutput(), "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n");
            // The gtk, gx and atom prefixes used by later callbacks are all declared on the root
            // element.
            helpers.writeString(getOutput(), "<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gtk=\"http://www.tracker.example/gpx/geotrack\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\" xmlns:atom=\"http://www.w3.org/2005/Atom\">\n");
            helpers.writeString(getOutput(), "  <Document>\n");
            helpers.writeString(getOutput(), "    <name>" + escapeXml(name) + "</name>\n");
            helpers.writeString(getOutput(), "    <visibility>1</visibility>\n");
            helpers.writeString(getOutput(), "    <startWatch>1</startWatch>\n");
            helpers.writeString(getOutput(), "    <atom:author><atom:name>" + TripReportListener.versionInfo.getVersion() + "</atom:name></atom:author>\n");
            helpers.writeString(getOutput(), "    <atom:link href=\"https://play.google.com/store/apps/details?id=com.valsara.geotrack\" />\n");
            helpers.writeString(getOutput(), "    <description>Recorded by GeoTrack for Android</description>\n");
            helpers.writeString(getOutput(), "    <TimeStamp><when>" + DateTime.format(timestamp) + "</when></TimeStamp>\n");
            // Styles are numbered from 1, and the palette of five colors repeats, so trackLine6
            // reuses the first color; a colors value of 0 or less writes no styles.
            for (int ic = 1, cl = TRACK_COLORS.length; ic <= colors; ic++) {
                helpers.writeString(getOutput(), "    <Style id=\"trackLine" + ic + "\">\n");
                helpers.writeString(getOutput(), "      <LineStyle>\n");
                helpers.writeString(getOutput(), "        <color>" + TRACK_COLORS[(ic - 1) % cl] + "</color>\n");
                helpers.writeString(getOutput(), "        <width>8</width>\n");
                helpers.writeString(getOutput(), "      </LineStyle>\n");
                helpers.writeString(getOutput(), "    </Style>\n");
            }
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
            // Each segment is one gx:Track inside the trip's gx:MultiTrack and is closed by
            // finishSegment.
            helpers.writeString(getOutput(), "        <gx:Track>\n");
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
            helpers.writeString(getOutput(), "        </gx:Track>\n");
        } catch (IOException ex) {
            setError(ex);
        }
    }

    /**
     * Closes the MultiTrack, then writes a TimeSpan only if a point has been written since
     * onTripStart, then the steps, then closes the Placemark opened by onTripStart.
     */
    @Override
    public void onTripEnd() {
        if (getLastError() != null) {
            return;
        }
        try {
            helpers.writeString(getOutput(), "      </gx:MultiTrack>\n");
            if ((firstTime >= 0) && (lastTime >= 0)) {
                helpers.writeString(getOutput(), "      <TimeSpan>\n");
                helpers.writeString(getOutput(), "        <begin>" + DateTime.format(firstTime) + "</begin>\n");
                helpers.writeString(getOutput(), "        <end>" + DateTime.format(lastTime) + "</end>\n");
                helpers.writeString(getOutput(), "      </TimeSpan>\n");
            }
            // Steps go into the Placemark's ExtendedData only when requested and when the list is
            // non-empty; when includeSteps is false the list is left unchanged here.
            if (includeSteps && getPoints().size() > 0) {
                helpers.writeString(getOutput(), "      <ExtendedData xmlns:prefix=\"gtk\">\n");
                for (TrackStep step : getPoints()) {
                    // Progress advances by each step's count, so steps of 120 and 80 add 200.
                    setBytesWritten(getBytesWritten() + step.getCount());
                    getProgressListener().onProgress(getTotalBytes(), getBytesWritten());
                    helpers.writeString(getOutput(), "        <gtk:step>\n");
                    helpers.writeString(getOutput(), "          <gtk:time>" + DateTime.format(step.getTime()) + "</gtk:time>\n");
                    helpers.writeString(getOutput(), "          <gtk:count>" + step.getCount() + "</gtk:count>\n");
                    helpers.writeString(getOutput(), "        </gtk:step>\n");
                }
                helpers.writeString(getOutput(), "      </ExtendedData>\n");
                // Clearing after writing keeps one trip's steps from being repeated under the next
                // trip's Placemark.
                getPoints().clear();
            }
            helpers.writeString(getOutput(), "    </Placemark>\n");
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
            // The Document and kml elements opened in onEvent are closed in that order, with no
            // newline after the last tag.
            helpers.writeString(getOutput(), "  </Document>\n");
            helpers.writeString(getOutput(), "</kml>");
        } catch (IOException ex) {
            setError(ex);
        }
    }

    /**
     * This class has no members; the only instance is the one held in the Companion field.
     */
    public static final class Companion {
        private Companion() {
        }
    }
}
