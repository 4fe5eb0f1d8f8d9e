package com.valsara.geotrack.maps;

import com.valsara.geotrack.common.geoid.GeoLocation;
import com.valsara.geotrack.trip.beans.TripRecord;

/**
 * A map the MapViewSwitcher can show (OsmMap, GoogleMapDelegate, through BaseTrackMap); Kotlin
 * code also names it IMapView.
 */
public interface MapView {
    void start();

    void stop();

    void destroy();

    boolean isReady();

    void zoomIn();

    void zoomOut();

    /** Moves the map to the position; unless forced, not while the user handles the map. */
    void moveCameraToLocation(GeoLocation position, boolean force);

    void zoomToTracks(TripRecord[] records);

    /** Closes the waypoint info shown on the map; true when a waypoint's info was shown. */
    default boolean dismissInfoWindow() {
        return false;
    }

    /** A waypoint's info is shown on the map. */
    default boolean isWaypointOverlayActive() {
        return false;
    }

    /** Clears the markers of the current selection (the waypoint info) before waypoints change. */
    default void clearMarkers() {
        dismissInfoWindow();
    }

    /**
     * True when the map was built before, so its view already sits in its container: a map built
     * now shows itself once ready (refreshAfterLayout), an older one must be shown by the switcher.
     */
    default boolean needsRefresh() {
        return isReady();
    }
}
