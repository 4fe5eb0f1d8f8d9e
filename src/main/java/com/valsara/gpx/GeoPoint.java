package com.valsara.gpx;

/**
 * A point read from a KML coordinate tuple: longitude first, as KML writes it; the altitude is
 * NaN when the tuple has none.
 */
public final class GeoPoint {
    private final double longitude;
    private final double latitude;
    private final double altitude;

    public GeoPoint(double longitude, double latitude, double altitude) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.altitude = altitude;
    }

    public final double getLongitude() {
        return this.longitude;
    }

    public final double getLatitude() {
        return this.latitude;
    }

    public final double getAltitude() {
        return this.altitude;
    }
}
