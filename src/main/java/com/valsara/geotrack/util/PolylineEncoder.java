/*
 * Turns one or more point tracks into a single string of signed, variable-length coordinate
 * deltas, and drops points that move too little relative to the tracks' bounding box. encode finds
 * the box and derives a distance threshold from it and lineLength. It then passes each kept point
 * to encodeValue as a latitude delta and a longitude delta from the last kept point.
 */
package com.valsara.geotrack.util;

import com.valsara.geotrack.common.geoid.GeoPoint;

import kotlin.jvm.internal.DoubleCompanionObject;
import kotlin.jvm.internal.Intrinsics;

public final class PolylineEncoder {
    public static final PolylineEncoder INSTANCE;

    public final String encode(GeoPoint[][] tracks, int lineLength) {
        double minLat = Double.POSITIVE_INFINITY;
        double maxLat = Double.NEGATIVE_INFINITY;
        double minLng = Double.POSITIVE_INFINITY;
        double maxLng = Double.NEGATIVE_INFINITY;

        for (GeoPoint[] pts1 : tracks) {
            for (GeoPoint pt : pts1) {
                double lat = pt.getLatitude();
                if (lat < minLat) {
                    minLat = lat;
                }
                if (lat > maxLat) {
                    maxLat = lat;
                }
                double lng = pt.getLongitude();
                if (lng < minLng) {
                    minLng = lng;
                }
                if (lng > maxLng) {
                    maxLng = lng;
                }
            }
        }
        // Span is the larger side of the box in units of 1e-5 degrees; a 0.02-degree side gives
        // 2000 units, and with lineLength 100 this gives stepSize 20 and minimumStep 40.
        double span = Math.max(maxLat - minLat, maxLng - minLng) * 100000.0;
        double steps = (double) lineLength;
        double stepSize = span / steps;
        // The cast truncates stepSize before the doubling, so a stepSize of 20.7 yields 40, not
        // 41.
        long minimumStep = (long) stepSize * 2L;

        StringBuilder sb = new StringBuilder();
        long oldLat = 0, oldLng = 0;
        // Cleared after the first point overall, so each later track continues the same delta
        // chain from the previous track's last kept point. The first point is always emitted, as
        // an offset from 0,0, and empty input yields an empty string.
        boolean newOne = true;
        for (GeoPoint[] pts2 : tracks) {
            for (GeoPoint pt : pts2) {
                long newLat = (long) (pt.getLatitude() * 100000.0);
                long newLng = (long) (pt.getLongitude() * 100000.0);
                if (newOne ||
                        Math.abs(newLat - oldLat) > minimumStep || Math.abs(newLng - oldLng) > minimumStep) {
                    encodeValue(newLat - oldLat, sb);
                    encodeValue(newLng - oldLng, sb);
                    oldLat = newLat;
                    oldLng = newLng;
                }
                newOne = false;
            }
        }
        String encoded = sb.toString();
        Intrinsics.checkExpressionValueIsNotNull(encoded, "sb.toString()");
        return encoded;
    }

    public final void encodeValue(long v, StringBuilder sb) {
        // Shifting left and inverting negatives puts the sign in the lowest bit. The value is then
        // written in 5-bit groups, lowest first, each but the last flagged with 0x20, plus 63 to
        // reach printable characters. For example, 17 becomes 34, written as 'a' ((0x20|2)+63)
        // then '@' (1+63).
        long shifted = v << 1;
        if (v < 0L) {
            // negative, invert all bits
            shifted = -0x1L ^ shifted;
        }
        while (shifted >= 0x20) {
            int chunk = (int) (0x1FL & shifted);
            shifted >>= 5;
            sb.append(Character.toChars((0x20 | chunk) + 63));
        }
        sb.append(Character.toChars((int) shifted + 63));
    }

    private PolylineEncoder() {
    }

    static {
        PolylineEncoder polylineEncoder = new PolylineEncoder();
        INSTANCE = polylineEncoder;
    }
}
