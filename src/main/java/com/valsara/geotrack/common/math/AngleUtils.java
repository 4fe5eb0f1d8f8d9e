package com.valsara.geotrack.common.math;

/**
 * Fixed-factor degree and radian conversions; inputs are never wrapped into a range.
 */
public final class AngleUtils {
    public static final double toRadians(double degrees) {
        return degrees * 0.017453292519943295d;
    }

    public static final float toDegrees(float radians) {
        return radians * 57.29578f;
    }
}
