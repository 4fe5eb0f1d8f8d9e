/*
 * Timed point that adds accuracy and speed, built either from raw values or from an Android
 * Location. Missing readings are stored as NaN, and hasAccuracy, hasSpeed and the inherited
 * hasAltitude test for it.
 */
package com.valsara.geotrack.common.geoid;

import android.location.Location;

import kotlin.jvm.internal.DoubleCompanionObject;
import kotlin.jvm.internal.FloatCompanionObject;
import kotlin.jvm.internal.Intrinsics;

public final class GeoLocation extends TimedGeoPoint {
    private final float accuracy;
    private final float speed;

    public GeoLocation(double latitude, double longitude, long time, double altitude) {
        super(latitude, longitude, time, altitude);
        // The raw-value constructor has no accuracy or speed reading, so both start as NaN and
        // their has checks return false.
        this.accuracy = FloatCompanionObject.INSTANCE.getNaN();
        this.speed = FloatCompanionObject.INSTANCE.getNaN();
    }

    public GeoLocation(Location loc) {
        super(loc.getLatitude(), loc.getLongitude(), loc.getTime(), loc.hasAltitude() ? loc.getAltitude() : DoubleCompanionObject.INSTANCE.getNaN());
        Intrinsics.checkParameterIsNotNull(loc, "loc");
        this.accuracy = loc.hasAccuracy() ? loc.getAccuracy() : FloatCompanionObject.INSTANCE.getNaN();
        this.speed = loc.hasSpeed() ? loc.getSpeed() : FloatCompanionObject.INSTANCE.getNaN();
    }

    public final float getAccuracy() {
        return this.accuracy;
    }

    public final float getSpeed() {
        return this.speed;
    }

    public final boolean isValid() {
        // Bounds are inclusive. A NaN coordinate fails every comparison and so is invalid, as is a
        // time of 0 or less.
        return (getLatitude() >= -90.0d && getLatitude() <= 90.0d) && (getLongitude() >= -180.0d && getLongitude() <= 180.0d) && getTime() > 0;
    }

    public final boolean hasAccuracy() {
        return !Float.isNaN(this.accuracy);
    }

    public final boolean hasSpeed() {
        return !Float.isNaN(this.speed);
    }
}
