/*
 * A bound client implements this to receive recording events that RecordingController forwards:
 * location fixes (null when the signal is lost), errors, record and state updates, and the end of
 * recording.
 */
package com.valsara.geotrack.service;

import com.valsara.geotrack.common.geoid.GeoLocation;
import com.valsara.geotrack.trip.RecordingState;
import com.valsara.geotrack.trip.beans.TripRecord;

public interface RecordingCallback {
    void onStop() throws Throwable;

    void onLocation(GeoLocation location);

    void onError(String error);

    void onNotifyUpdate();

    void onRecordUpdated(TripRecord record);

    void onRecordState(TripRecord record, RecordingState state);

    void onStateChanged(RecordingState state);
}
