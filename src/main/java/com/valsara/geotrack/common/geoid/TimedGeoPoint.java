/*
 * Geographic point carrying a time and an altitude, where NaN altitude means none.
 * distanceWithAltitude picks one altitude for the pair and hands both points to the companion's
 * distanceMeters. That method runs a full haversine with atan2 and scales the angle by earthRadius
 * at the mean latitude plus that altitude.
 */
package com.valsara.geotrack.common.geoid;

import com.valsara.geotrack.common.math.AngleUtils;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public class TimedGeoPoint extends GeoPoint {
    private final double altitude;
    public static final class Companion {
        /**
         * Derives a latitude-dependent radius from the tangent of the latitude and fixed
         * constants. For a NaN latitude the tangent is NaN, so d stays 0 and only the constant
         * term under the root remains.
         */
        private final double earthRadius(double latitude) {
            double tan = Math.tan(AngleUtils.toRadians(latitude));
            double d = 0.0d;
            if (!Double.isNaN(tan)) {
                d = 1.0d / (tan * tan * 2.4747391126612454E-14d + 2.4581722576473315E-14d);
            }
            return Math.sqrt(d + (4.040829980355529E13d - 0.9933056155579574d * d));
        }

        public final double distanceMeters(double lat1, double lng1, double lat2, double lng2, double altitude) {
            double radians = AngleUtils.toRadians(lat1 - lat2);
            double radians2 = AngleUtils.toRadians(lng1 - lng2);
            double sin = Math.sin(radians / 2.0d);
            double sin2 = Math.sin(radians2 / 2.0d);
            double haversine = sin * sin + Math.cos(AngleUtils.toRadians(lat1)) * Math.cos(AngleUtils.toRadians(lat2)) * sin2 * sin2;
            double angle = Math.atan2(Math.sqrt(haversine), Math.sqrt(1.0d - haversine)) * 2.0d;
            // The mean latitude is a plain average. Adding the altitude raises the radius, so
            // higher points cover more distance per radian of angle.
            return (earthRadius((lat1 + lat2) / 2.0d) + altitude) * angle;
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public static final Companion companion = new Companion((DefaultConstructorMarker) null);

    private final long time;

    public TimedGeoPoint(double latitude, double longitude, long time, double altitude) {
        super(latitude, longitude);
        this.time = time;
        this.altitude = altitude;
    }

    public final boolean hasAltitude() {
        return !Double.isNaN(this.altitude);
    }

    public final double distanceWithAltitude(TimedGeoPoint timedGeoPoint) {
        double altitude2;
        Intrinsics.checkParameterIsNotNull(timedGeoPoint, "other");
        // Both altitudes present gives their mean, only one present gives that one, and none gives
        // 0. For example, 100 and 200 yield 150.
        if (hasAltitude()) {
            if (timedGeoPoint.hasAltitude()) {
                altitude2 = (this.altitude + timedGeoPoint.altitude) / 2.0d;
            } else {
                altitude2 = this.altitude;
            }
        } else if (timedGeoPoint.hasAltitude()) {
            altitude2 = timedGeoPoint.altitude;
        } else {
            altitude2 = 0.0d;
        }
        return companion.distanceMeters(getLatitude(), getLongitude(), timedGeoPoint.getLatitude(), timedGeoPoint.getLongitude(), altitude2);
    }

    public final long getTime() {
        return this.time;
    }

    public final double getAltitude() {
        return this.altitude;
    }
}
