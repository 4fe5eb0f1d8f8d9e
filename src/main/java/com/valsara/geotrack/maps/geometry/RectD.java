/*
 * Axis-aligned rectangle in doubles, stored as four edges with value equality and center helpers.
 * No order is enforced between left and right or between top and bottom. The only mutator,
 * setBounds, replaces all four edges at once.
 */
package com.valsara.geotrack.maps.geometry;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class RectD {
    private double left;
    private double top;
    private double right;
    private double bottom;

    public RectD() {
        // Mask 15 sets all four bits, so every edge starts at 0.
        this(0.0D, 0.0D, 0.0D, 0.0D, 15, (DefaultConstructorMarker)null);
    }

    public RectD(double left, double top, double right, double bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public RectD(double left, double top, double right, double bottom, int mask, DefaultConstructorMarker marker) {
        // Bit 1 zeroes left, bit 2 top, bit 4 right and bit 8 bottom. For example, mask 5 with (1,
        // 2, 3, 4) gives (0, 2, 0, 4).
        this(((mask & 1) != 0 ? 0.0D : left), ((mask & 2) != 0 ? 0.0D : top),
                ((mask & 4) != 0 ? 0.0D : right), ((mask & 8) != 0 ? 0.0D : bottom));
    }

    public final double getCenterX() {
        // Midpoint of the horizontal edges. 0.5F widens exactly to 0.5, so left 2 and right 10
        // give 6. The result is the same if left is greater than right.
        return (this.left + this.right) * 0.5F;
    }

    public final void setBounds(double left, double top, double right, double bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public final double getCenterY() {
        // Midpoint of the vertical edges, in either order: top 4 and bottom 0 give 2.
        return (this.top + this.bottom) * 0.5F;
    }

    public final double getLeft() {
        return this.left;
    }

    public final double getTop() {
        return this.top;
    }

    public final double getRight() {
        return this.right;
    }

    public boolean equals(Object otherObj) {
        boolean result = false;
        if(this == otherObj) {
            result = true;
        } else {
            if(otherObj != null && otherObj instanceof RectD) {
                // Compares edges in declaration order with primitive inequality and returns false
                // at the first mismatch. A NaN edge never matches, even against the same object's
                // copy.
                if(this.left != ((RectD)otherObj).left) {
                    return result;
                }

                if(this.top != ((RectD)otherObj).top) {
                    return result;
                }

                if(this.right != ((RectD)otherObj).right) {
                    return result;
                }

                if(this.bottom != ((RectD)otherObj).bottom) {
                    return result;
                }

                result = true;
            } else {
                result = false;
            }
        }

        return result;
    }

    public final double getBottom() {
        return this.bottom;
    }

    public int hashCode() {
        // Folds the edge hashes in the order left, top, right, bottom, multiplying by 31 between
        // steps. Rectangles with the same edges in a different order generally hash differently.
        return ((Double.valueOf(this.left).hashCode() * 31 + Double.valueOf(this.top).hashCode()) * 31 + Double.valueOf(this.right)
                .hashCode()) * 31 + Double.valueOf(this.bottom).hashCode();
    }

    public String toString() {
        return "RectD(" + this.left + ", " + this.top + ", " + this.right + ", " + this.bottom + " )";
    }
}
