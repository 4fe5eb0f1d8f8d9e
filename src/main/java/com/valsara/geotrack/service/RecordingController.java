/*
 * Forwards recording events from RecordingService to whichever RecordingCallback a bound client
 * has attached, read through getTarget() of ServiceBinder. Each method looks up the target at call
 * time and drops the event when none is attached, so the service can report without knowing
 * whether a client is bound. Null checks on record, state and error fail before anything is
 * forwarded.
 */
package com.valsara.geotrack.service;

import android.app.Service;

import com.valsara.geotrack.common.ServiceBinder;
import com.valsara.geotrack.common.geoid.GeoLocation;
import com.valsara.geotrack.trip.RecordingState;
import com.valsara.geotrack.trip.beans.TripRecord;

import kotlin.jvm.internal.Intrinsics;

public final class RecordingController extends ServiceBinder<RecordingService, RecordingCallback> {
    /**
     * Declared to throw Throwable because onStop may; RecordingService.stopRecording passes
     * whatever escapes on unchanged through rethrow.
     */
    public final void notifyStopped() throws Throwable {
        RecordingCallback callback = this.getTarget();
        if(callback != null) {
            callback.onStop();
        }

    }

    public final void reportLocation(GeoLocation location) {
        RecordingCallback callback = this.getTarget();
        if(callback != null) {
            callback.onLocation(location);
        }

    }

    public final void reportRecord(TripRecord trip) {
        Intrinsics.checkParameterIsNotNull(trip, "record");
        RecordingCallback callback = this.getTarget();
        if(callback != null) {
            callback.onRecordUpdated(trip);
        }

    }

    public final void reportRecordState(TripRecord trip, RecordingState state) {
        Intrinsics.checkParameterIsNotNull(trip, "record");
        Intrinsics.checkParameterIsNotNull(state, "state");
        RecordingCallback callback = this.getTarget();
        if(callback != null) {
            callback.onRecordState(trip, state);
        }

    }

    public final void reportError(String error) {
        Intrinsics.checkParameterIsNotNull(error, "error");
        RecordingCallback callback = this.getTarget();
        if(callback != null) {
            callback.onError(error);
        }

    }

    /**
     * Maps the flag to a state: true sends Paused, false sends Running.
     */
    public final void reportPaused(boolean paused) {
        RecordingCallback callback = this.getTarget();
        if(callback != null) {
            callback.onStateChanged(paused?RecordingState.Paused:RecordingState.Running);
        }

    }

    public final void reportUpdate() {
        RecordingCallback callback = this.getTarget();
        if(callback != null) {
            callback.onNotifyUpdate();
        }

    }

    public RecordingController(RecordingService service) {
        super(service);
        Intrinsics.checkParameterIsNotNull(service, "service");
    }
}
