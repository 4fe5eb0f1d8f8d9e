/*
 * Mutable two-dimensional point in doubles with value equality. Overlays keep instances as fields
 * and pass them to projection calls as output holders, so each frame updates coordinates in place.
 */
package com.valsara.geotrack.maps.geometry;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class PointD {
    private double x;
    private double y;

    public PointD() {
        // Mask 3 sets both bits, so both coordinates start at 0.
        this(0.0D, 0.0D, 3, (DefaultConstructorMarker)null);
    }

    public PointD(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public PointD(double x, double y, int mask, DefaultConstructorMarker marker) {
        // Each set bit in the mask replaces its argument with 0: bit 1 for x, bit 2 for y. For
        // example, mask 2 with (5, 7) gives (5, 0).
        this(((mask & 1) != 0 ? 0.0D : x), ((mask & 2) != 0 ? 0.0D : y));
    }

    public final double getX() {
        return this.x;
    }

    public final void setX(double width) {
        this.x = width;
    }

    public final void setPosition(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public final double getY() {
        return this.y;
    }

    public final void setY(double width) {
        this.y = width;
    }

    /**
     * Shifts the point in place, so (1, 2) offset by (3, -1) becomes (4, 1).
     */
    public final void offset(double dx, double dy) {
        this.x += dx;
        this.y += dy;
    }

    public boolean equals(Object otherObj) {
        boolean falseResult = false;
        boolean result = false;
        if(this == otherObj) {
            result = true;
        } else {
            if(otherObj != null && otherObj instanceof PointD) {
                result = falseResult;
                // Uses primitive comparison, so a NaN coordinate never matches, and 0.0 matches
                // -0.0.
                if(this.x != ((PointD)otherObj).x) {
                    return result;
                }

                result = falseResult;
                if(this.y != ((PointD)otherObj).y) {
                    return result;
                }

                result = true;
            } else {
                result = false;
            }
        }

        return result;
    }

    public int hashCode() {
        // Folds the x hash and the y hash with multiplier 31, x first, so (1, 2) and (2, 1)
        // generally hash differently.
        return Double.valueOf(this.x).hashCode() * 31 + Double.valueOf(this.y).hashCode();
    }

    public String toString() {
        return "PointD(" + this.x + ", " + this.y + ')';
    }
}
