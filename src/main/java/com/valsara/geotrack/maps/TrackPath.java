/*
 * Drawable layout of one trip's track. It holds colored RoutePart runs in segment order, with a
 * RouteOverlay bridging the end of each segment to the start of the next. The constructor builds
 * this layout from point segments. addLocation, which acts only on recording paths, grows it by
 * swapping in a new parts array: it either extends the last run by one point or, with drawRoute
 * set, adds a bridge and a new one-point run.
 */
package com.valsara.geotrack.maps;

import com.valsara.geotrack.common.Assertions;
import com.valsara.geotrack.common.geoid.GeoLocation;
import com.valsara.geotrack.common.geoid.GeoPoint;
import com.valsara.geotrack.maps.bitmaps.MarkerIconCache;
import com.valsara.geotrack.trip.beans.TripRecord;

import org.jetbrains.annotations.NotNull;

public final class TrackPath {

    private final TripRecord trip;
    private final boolean recording;
    /**
     * Alternates run, bridge, run and so on, starting and ending with a run. addLocation keeps
     * this layout and replaces the array rather than editing it.
     */
    private RoutePart[] parts;
    /**
     * Built from the trip's trail color even for recording paths, whose runs use the recording
     * color.
     */
    private final MarkerIcons pathModel;

    public final RoutePart getPart(int index) {
        return this.parts[index];
    }

    public final MarkerIcons getPathModel() {
        return pathModel;
    }

    public final void addLocation(@NotNull GeoLocation location, boolean drawRoute) {
        // With assertions enabled, a non-recording path raises an AssertionError; otherwise the
        // call is silently ignored.
        if (Assertions.isEnabled()) {
            if (!this.recording) {
                throw new AssertionError("Not a recording TrackPath");
            }
        } else if (!this.recording) {
            return;
        }

        final GeoPoint newPoint = new GeoPoint(location.getLatitude(), location.getLongitude());
        RoutePart[] updatedParts;

        // Starts a new run: the old parts stay, followed by a RouteOverlay from the last stored
        // point to the new one and a one-point run in the recording color. Example: 3 parts become
        // 5.
        if (drawRoute && this.parts.length != 0) {

            final RoutePart[] oldParts = this.parts;
            final int partCount = oldParts.length;
            RoutePart lastPart = oldParts[partCount - 1];
            // The last part must be a plain run, and the alternating layout always ends on one.
            Assertions.check(!(lastPart instanceof RouteOverlay), "Last line part is a lost track");

            GeoPoint lastPoint = lastPart.getPoints()[lastPart.getPoints().length - 1];
            RouteOverlay detachedRoute = new RouteOverlay(lastPoint, newPoint);
            final int newSize = partCount + 2;
            updatedParts = new RoutePart[newSize];

            for(int i = 0; i < newSize; ++i) {
                if (i < partCount) {
                    RoutePart[] currentParts = this.parts;
                    updatedParts[i] = currentParts[i];
                } else {
                    updatedParts[i] = i == partCount ? (RoutePart)detachedRoute : (RoutePart)(new RoutePart(MarkerIconCache.instance.getRecTripColor(), new GeoPoint[]{newPoint}));
                }
            }

        } else if (this.parts.length == 0) {
            // An empty path gets a single one-point run, whatever drawRoute says.
            updatedParts = new RoutePart[1];
            updatedParts[0] = new RoutePart(MarkerIconCache.instance.getRecTripColor(), new GeoPoint[]{newPoint});

        } else {

            final RoutePart[] oldParts = this.parts;

            // Here partCount is the index of the last part, not the number of parts.
            final int partCount = oldParts.length - 1;
            RoutePart lastPart = oldParts[partCount];
            Assertions.check(!(lastPart instanceof RouteOverlay), "Last line part is a lost track");

            GeoPoint[] routeListCopy = lastPart.getPoints();
            final int originalSize = routeListCopy.length;

            // Example: a last run of 4 points is rebuilt as a 5-point RoutePart. The old part is
            // replaced rather than changed, so its cached LatLng array is dropped with it.
            final int newSize = originalSize + 1;
            GeoPoint[] nowList = new GeoPoint[newSize];

            for(int i = 0; i < newSize; ++i) {
                nowList[i] = i < originalSize ? routeListCopy[i] : newPoint; //Append new coordinate
            }

            final int partCount2 = this.parts.length;
            updatedParts = new RoutePart[partCount2];

            for(int i = 0; i < partCount2; ++i) {
                if (i < partCount ) {
                    final RoutePart[] currentParts = this.parts;
                    updatedParts[i] = currentParts[i];
                } else {
                    // The rebuilt last run always takes the recording color.
                    updatedParts[i] = new RoutePart(MarkerIconCache.instance.getRecTripColor(), nowList);
                }
            }
        }

        this.parts = updatedParts;
    }

    public final int getPartCount() {
        return this.parts.length;
    }

    @NotNull
    public final TripRecord getTrip() {
        return this.trip;
    }

    public final boolean isRecording() {
        return this.recording;
    }

    public TrackPath(@NotNull TripRecord trip, @NotNull GeoPoint[][] segments, boolean recording) {
        this.trip = trip;
        this.recording = recording;

        int color = trip.getTrailColor();

        this.pathModel = new MarkerIcons(color);

        // Runs use the recording color while recording and the trip's trail color otherwise.
        color = this.recording ? MarkerIconCache.instance.getRecTripColor() : trip.getTrailColor();

        GeoPoint lastPoint = null;

        // Example: 3 segments give 5 slots, with runs from segments 0, 1 and 2 at slots 0, 2 and 4
        // and bridges at slots 1 and 3. Zero segments give an empty array.
        this.parts = new RoutePart[Math.max(0, 2 * segments.length - 1)];

        int partCount = this.parts.length;

        for(int i = 0; i < partCount; ++i) {

            RoutePart part;

            // Odd slots bridge the gap between the end of one segment and the start of the next
            if ((i & 1) == 1) {

                GeoPoint[] routeList = segments[(i >> 1) + 1];

                part = new RouteOverlay(lastPoint, routeList[0]);

            } else {
                GeoPoint[] routeList = segments[i >> 1];
                int pointsCount = routeList.length;

                // Each segment needs at least one point, because its last point is read here to
                // start the following bridge.
                lastPoint = routeList[pointsCount - 1];
                part = new RoutePart(color, routeList);
            }

            this.parts[i] = part;
        }
    }
}
