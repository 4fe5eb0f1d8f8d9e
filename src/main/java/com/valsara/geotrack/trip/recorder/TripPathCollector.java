/*
 * Collects the points of a replayed trip into GeoPoint segments for a path, keeping latitude and
 * longitude and ignoring altitude and steps. TripReader drives it. nextSegment closes any open
 * segment and opens an empty one, addPoint appends to the open one, finishSegment closes it, and
 * onTripEnd closes whatever is still open. A segment is stored as an array only if it holds at
 * least one point. Companion.loadSegments runs a whole replay on a new collector and returns the
 * segments as a two-dimensional array.
 */
package com.valsara.geotrack.trip.recorder;

import com.valsara.geotrack.common.geoid.GeoPoint;
import com.valsara.geotrack.trip.beans.TripRecord;

import java.io.IOException;
import java.util.ArrayList;

public final class TripPathCollector implements TripListener {
    public static final Companion companion = new Companion();
    private final ArrayList<GeoPoint[]> segments = new ArrayList();
    private ArrayList<GeoPoint> currentSegment;
    /**
     * Starts at the smallest long, so the first point is always kept. After that, a point is kept
     * only if it is not earlier than the last kept one: for times 5, 3, 7, only 5 and 7 are kept.
     */
    private long lastTimestamp = Long.MIN_VALUE;

    public final ArrayList<GeoPoint[]> getSegments() {
        return this.segments;
    }

    @Override
    public void nextSegment() {
        ArrayList current = this.currentSegment;


        if (current != null && current.size() > 0) {
            ArrayList<GeoPoint[]> allSegments = this.segments;
            GeoPoint[] points = new GeoPoint[current.size()];
            int size = points.length - 1;
            if (size >= 0) {
                for (int i = 0; i <= size; i++) {
                    points[i] = (GeoPoint) current.get(i);
                }
            }
            allSegments.add(points);
        }
        this.currentSegment = new ArrayList();
    }

    @Override
    public void addPoint(long timestamp, float latitude, float longitude, float altitude) {
        // Points older than the last one kept are ignored
        if (timestamp >= this.lastTimestamp) {

            this.lastTimestamp = timestamp;
            ArrayList current = this.currentSegment;
            // Points that arrive while no segment is open, before nextSegment or after
            // finishSegment, are dropped, but lastTimestamp still advances.
            if (current != null) {
                current.add(new GeoPoint(latitude, longitude));
            }
        }
    }

    @Override
    public void finishSegment() {
        ArrayList current = this.currentSegment;
        if (current != null && current.size() > 0) {
            ArrayList<GeoPoint[]> allSegments = this.segments;
            GeoPoint[] points = new GeoPoint[current.size()];
            int size = points.length - 1;
            if (size >= 0) {
                for (int i = 0; i <= size; i++) {
                    points[i] = (GeoPoint) current.get(i);
                }
            }
            allSegments.add(points);
        }
        // Unlike nextSegment, this leaves no segment open, so a second finishSegment adds nothing.
        this.currentSegment = null;
    }

    @Override
    public void addSteps(long timestamp, int steps) {
    }

    @Override
    public void onTripStart(TripRecord record, int steps) {
    }

    @Override
    public void onTripEnd() {
        finishSegment();
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public IOException getError() {
        return null;
    }

    public static final class Companion {
        public GeoPoint[][] loadSegments(TripRecord rec) {
            TripPathCollector gatherer = new TripPathCollector();
            // Passes 1 as the step count, which this collector ignores.
            TripReader.INSTANCE.replay(rec,  1, gatherer);
            ArrayList segments = gatherer.getSegments();

            return (GeoPoint[][]) segments.toArray(new GeoPoint[0][0]) ;

        }

        private Companion() {
        }
    }
}
