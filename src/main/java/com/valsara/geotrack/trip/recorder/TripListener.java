package com.valsara.geotrack.trip.recorder;

import com.valsara.geotrack.trip.beans.TripRecord;

import java.io.IOException;

/**
 *
 * Receive the pieces of data one by one as they are loaded
 */
public interface TripListener {

    /**
     * Create segment
     */
    void nextSegment();

    /**
     * Add a point to the current segment
     */
    void addPoint(long timestamp, float latitude, float longitude, float altitude);

    /**
     * Assign step count
     */
    void addSteps(long timestamp, int steps);

    /**
     * Finish the current segment
     */
    void finishSegment();

    /**
     * Receive the Trip Record before its data is read
     */
    void onTripStart(TripRecord record, int steps);

    /**
     * Finish
     */
    void onTripEnd();

    /**
     * Indicate if the listener is cancelled or not
     */
    boolean isCancelled();

    /**
     * Retrieve the error, if any
     */
    IOException getError();
}
