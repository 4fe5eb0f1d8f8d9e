/*
 * Exports one or more trip records into a single KML, KMZ or GPX file. exportTrips chooses the
 * target file, deletes any old copy, sums a progress total and opens a buffered stream. It then
 * hands an exporter to writeRecords, which drives that exporter through the records; KMZ wraps the
 * KML output in a one-entry zip. getMimeType maps the same three type strings and supplies the
 * MIME type used to open the stream. The stream is closed on every exit path.
 */
package com.valsara.geotrack.tracking.export;

import android.content.Context;

import com.valsara.geotrack.R;
import com.valsara.geotrack.common.progress.ProgressInputStream;
import com.valsara.geotrack.util.TripFiles;
import com.valsara.geotrack.trip.beans.TripRecord;
import com.valsara.geotrack.trip.beans.TripWaypoint;
import com.valsara.geotrack.trip.bdd.TripBddManager;
import com.valsara.geotrack.trip.bdd.TripBddManagerKt;
import com.valsara.geotrack.trip.recorder.TripListener;
import com.valsara.geotrack.trip.recorder.TripReader;
import com.norrifen.storagemanager.volumes.VolumeManager;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kotlin.io.CloseableKt;

public final class ExportFactory {

    /**
     * The constructor is private and the object keeps no state, so all callers share this one
     * instance.
     */
    public static final ExportFactory instance = new ExportFactory();

    private ExportFactory() {

    }

    /**
     * The exporter sees, in order: one header, the waypoint summaries of all records, each record
     * replayed with a 1-based index, then onFinish (GPX 1.1 wants every wpt before the first trk).
     */
    private final void writeRecords(
        TripReportListener exporter,
        TripRecord[] records,
        String tripName,
        TripBddManager tripManager) throws Throwable {

        // The header takes its timestamp from the first record only, so records must not be empty;
        // exportTrips rejects an empty array before calling here.
        exporter.onEvent(tripName, records[0].getTimestamp2(), records.length);

        for (TripRecord tripRecord : records) {
            long[] waypointIds = tripManager.getWaypointsOfTrip(tripRecord.getId());
            for (long id : waypointIds) {
                TripWaypoint waypoint = tripManager.getWaypoint(id);
                // Waypoint ids whose lookup returns null are skipped without notice.
                if (waypoint != null) {
                    exporter.onSummary(waypoint);
                }
            }
        }

        int index = 0;
        for (TripRecord tripRecord : records) {
            index++;
            TripReader.INSTANCE.replay(tripRecord, index, (TripListener)exporter);
        }

        exporter.onFinish();
        // Write errors are not thrown while writing: the exporter stores them and they surface
        // only here, after onFinish has already run.
        if (exporter.isCancelled()) {
            throw exporter.getError();
        }
    }

    public final String getMimeType(String fileType) throws Throwable {
        String mimeType;
        // The hash picks a candidate case and equals confirms it, because different strings can
        // share a hash code; matching is case-sensitive, so "KML" ends at the exception.
        switch(fileType.hashCode()) {
            case 106314:
                if (fileType.equals("kml")) {
                    mimeType = "application/vnd.google-earth.kml+xml";
                    return mimeType;
                }
                break;
            case 106328:
                if (fileType.equals("kmz")) {
                    mimeType = "application/vnd.google-earth.kmz";
                    return mimeType;
                }
                break;
            case 102575:
                if (fileType.equals("gpx")) {
                    mimeType = "application/gpx+xml";
                    return mimeType;
                }
        }

        throw new RuntimeException("Unknown type: " + fileType);
    }

    public final File exportTrips(Context context,
        String type,
        boolean external,
        TripRecord[] records,
        String tripName,
        boolean durations,
        boolean infos,
        ProgressInputStream.ProgressCallback progress) throws Throwable {

        // An empty selection fails with a localized message before any file is touched.
        if (records.length == 0) {
            throw new Exception(context.getString(R.string.NothingToExport));
        } else {
            File file = TripFiles.INSTANCE.getTripFile(external, tripName, type, context);
            // An existing file with the same name is deleted so the export starts from an empty
            // file.
            if (file.exists()) {
                VolumeManager.INSTANCE.deleteFile(context, file);
            }

            TripBddManager tripManager = TripBddManagerKt.getTripBddManager(context);
            int total = 0;

            // The progress total adds visits, calories only when durations is set, and waypoint
            // counts; records with 10 and 5 visits, 3 and 0 calories and 2 and 1 waypoints give
            // 15+6 = 21 with durations and 12+6 = 18 without.
            for (TripRecord tripRecord : records) {
                total += tripRecord.getVisits() + (durations? tripRecord.getCalories() : 0)
                    + tripManager.countWaypointsOfTrip(tripRecord.getId()); //waypoints
            }

            long totalBytes = (long)total;
            // getMimeType is evaluated before the stream is opened, so an unknown type throws
            // after the old file was deleted but before anything is created.
            OutputStream stream = VolumeManager.INSTANCE.openOutputStream(context, file, false, getMimeType(type));
            // An already buffered stream is reused; any other stream is wrapped with an 8192-byte
            // buffer.
            Closeable closeable = (Closeable)(stream instanceof BufferedOutputStream ? (BufferedOutputStream)stream :
                new BufferedOutputStream(stream, 8192));
            Throwable closeCause = null;

            try {
                BufferedOutputStream out = (BufferedOutputStream)closeable;
                ZipOutputStream zipOut;
                switch(type.hashCode()) {
                    case 106314:
                        if (type.equals("kml")) {
                            instance.writeRecords((TripReportListener)(new KmlExporter((OutputStream)out, totalBytes,
                                durations, infos, progress)), records, tripName, tripManager);
                            // The flush pushes out the buffered tail, and the finally block closes
                            // the stream.
                            out.flush();
                            return file;
                        }
                        break;
                    case 106328:
                        if (type.equals("kmz")) {
                            // KMZ output is a zip whose only entry, doc.kml, holds the same KML
                            // the kml case writes.
                            zipOut = new ZipOutputStream((OutputStream)out);
                            zipOut.putNextEntry(new ZipEntry("doc.kml"));
                            instance.writeRecords((TripReportListener)(new KmlExporter((OutputStream)zipOut,
                                totalBytes, durations, infos, progress)), records, tripName, tripManager);
                            zipOut.closeEntry();
                            // Writes the zip central directory; without it the archive is unreadable
                            zipOut.finish();
                            out.flush();
                            return file;
                        }
                        break;
                    case 102575:
                        if (type.equals("gpx")) {
                            instance.writeRecords((TripReportListener)(new GpxExporter((OutputStream)out, totalBytes,
                                durations, infos, progress)), records, tripName, tripManager);
                            out.flush();
                            return file;
                        }
                }

                throw new RuntimeException("Unknown type: " + type);
            } catch (Throwable t) {
                // The failure is kept so closeFinally can attach a close exception to it as
                // suppressed rather than replace it.
                closeCause = t;
                throw t;
            } finally {
                CloseableKt.closeFinally(closeable, closeCause);
            }
        }
    }
}
