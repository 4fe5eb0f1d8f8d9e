/*
 * Immutable latitude and longitude in degrees, with value equality and an approximate great-circle
 * distance. distanceTo builds a haversine term from half-angle differences, then turns it into a
 * distance through truncated series in place of sine and arctangent.
 */
package com.valsara.geotrack.common.geoid;

import com.valsara.geotrack.common.math.AngleUtils;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public class GeoPoint {
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public static final GeoPoint.Companion companion = new GeoPoint.Companion((DefaultConstructorMarker) null);

    private final double latitude;
    private final double longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public final double distanceTo(GeoPoint geoPoint) {
        Intrinsics.checkParameterIsNotNull(geoPoint, "other");
        // Haversine distance using sin(x) ~ x - x^3/6 and atan(x) ~ x - x^3/3; the factor is about twice the earth radius in metres.
        double halfLat = AngleUtils.toRadians(this.latitude - geoPoint.latitude) * 0.5d;
        // Both truncated series are close only for small angles, so the error grows as the points
        // move apart. Equal points give exactly 0, because every term starts from a zero
        // difference.
        double sinHalfLat = halfLat - halfLat * 0.16666666666666666d * halfLat * halfLat;
        double halfLon = AngleUtils.toRadians(this.longitude - geoPoint.longitude) * 0.5d;
        double sinHalfLon = halfLon - 0.16666666666666666d * halfLon * halfLon * halfLon;
        // The cosine of the mean latitude, squared, stands in for the product of the two latitude
        // cosines. This is another short-distance simplification.
        double cos = Math.cos(AngleUtils.toRadians(this.latitude + geoPoint.latitude) * 0.5d);
        double haversine = sinHalfLat * sinHalfLat + cos * cos * sinHalfLon * sinHalfLon;
        // This is sqrt(h)/sqrt(1-h), the tangent of half the central angle. The series on the next
        // line approximates its arctangent.
        double tan = Math.sqrt(haversine) / Math.sqrt(1.0d - haversine);
        return (tan - 0.3333333333333333d * tan * tan * tan) * 1.27348893E07d;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GeoPoint)) {
            return false;
        }
        GeoPoint geoPoint = (GeoPoint) obj;
        // Doubles are compared exactly, so any rounding difference makes two points unequal.
        // hashCode combines the same two fields, so equal points hash alike.
        if (geoPoint.longitude == this.longitude && geoPoint.latitude == this.latitude) {
            return true;
        }
        return false;
    }

    public int hashCode() {
        return Double.valueOf(this.latitude).hashCode() * 31 + Double.valueOf(this.longitude).hashCode();
    }

    public final double getLatitude() {
        return this.latitude;
    }

    public final double getLongitude() {
        return this.longitude;
    }

    public String toString() {
        return "[" + this.latitude + "," + this.longitude + "]";
    }
}
