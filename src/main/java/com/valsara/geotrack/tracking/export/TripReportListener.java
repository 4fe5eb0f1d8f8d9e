package com.valsara.geotrack.tracking.export;

import android.content.Context;

import com.valsara.geotrack.ActivityContextKt;
import com.valsara.geotrack.R;
import com.valsara.geotrack.common.AppContextHolder;
import com.valsara.geotrack.trip.beans.TripWaypoint;
import com.valsara.geotrack.trip.recorder.TripListener;

/**
 * What an exporter receives from ExportFactory on top of the replayed trip data: one header
 * (onEvent), the waypoint summaries, and onFinish once everything is written.
 */
public interface TripReportListener extends TripListener {

    /**
     * Names the app and its version in the exported files' creator / author fields.
     */
    VersionInfo versionInfo = new VersionInfo();

    /**
     * Starts the document: its name, the time of the first record and the number of records.
     */
    void onEvent(String name, long timestamp, int colors);

    /**
     * One waypoint of an exported trip.
     */
    void onSummary(TripWaypoint waypoint);

    /**
     * Closes the document.
     */
    void onFinish();

    final class VersionInfo {
        VersionInfo() {
        }

        /**
         * The app name followed by its version, e.g. "GeoTrack 1.0".
         */
        public String getVersion() {
            Context context = AppContextHolder.companion.getAppContextRef().get();
            return context.getString(R.string.app_name) + " " + ActivityContextKt.getAppVersion(context);
        }
    }
}
