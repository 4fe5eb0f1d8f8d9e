/*
 * Immutable latitude and longitude rectangle, built from one point or four edges and grown by
 * extend or union. Each of these returns a new box holding the outer edges of both inputs. Edges
 * are compared as plain numbers, so extending a box at longitude 170 by -170 gives west -170 and
 * east 170.
 */
package com.valsara.geotrack.common.geoid;

import kotlin.jvm.internal.Intrinsics;

public final class BoundingBox {
    private final double east;
    private final double north;
    private final double south;
    private final double west;

    /**
     * A single point gives a box with zero span in both directions.
     */
    public BoundingBox(double lat, double lon) {
        this(lat, lon, lat, lon);
    }

    /**
     * Argument order is north, east, south, west, and nothing checks that north lies above south.
     */
    public BoundingBox(double north, double east, double south, double west) {
        this.north = north;
        this.east = east;
        this.south = south;
        this.west = west;
    }

    public final GeoPoint getCenter() {
        return new GeoPoint((this.north + this.south) / 2.0d, (this.east + this.west) / 2.0d);
    }

    public final BoundingBox extend(double lat, double lon) {
        // Example: extending N10 E20 S0 W5 by the point (15, 2) gives N15 E20 S0 W2.
        return new BoundingBox(Math.max(this.north, lat), Math.max(this.east, lon), Math.min(this.south, lat), Math.min(this.west, lon));
    }

    public final BoundingBox union(BoundingBox next) {
        Intrinsics.checkParameterIsNotNull(next, "other");
        return new BoundingBox(Math.max(this.north, next.north), Math.max(this.east, next.east), Math.min(this.south, next.south), Math.min(this.west, next.west));
    }

    public final double getLatitudeSpan() {
        // The span is the absolute edge difference, so north 10 and south -5 give 15 whichever
        // edge is larger.
        return Math.abs(this.north - this.south);
    }

    public final double getLongitudeSpan() {
        return Math.abs(this.east - this.west);
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BoundingBox)) {
            return false;
        }
        BoundingBox boundingBox = (BoundingBox) obj;
        if (this.north == boundingBox.north && this.east == boundingBox.east && this.south == boundingBox.south && this.west == boundingBox.west) {
            return true;
        }
        return false;
    }

    public int hashCode() {
        return ((Double.valueOf(this.north).hashCode() * 31 + Double.valueOf(this.east).hashCode()) * 31 + Double.valueOf(this.south).hashCode()) * 31 + Double.valueOf(this.west).hashCode();
    }

    public String toString() {
        return "N:" + this.north + ", E:" + this.east + ", S:" + this.south + ", W:" + this.west;
    }
}
