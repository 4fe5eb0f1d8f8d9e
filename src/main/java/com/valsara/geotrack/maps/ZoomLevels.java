/*
 * Zoom range for one map scale. minZoom is minZ raised to at least 2, and maxZoom is maxZ capped
 * by a bound derived from the scale's base-2 logarithm.
 */
package com.valsara.geotrack.maps;

import kotlin.jvm.internal.DefaultConstructorMarker;

public class ZoomLevels {
    private final String name;
    private final int scale;
    private final double minZoom;
    private final double maxZoom;

    public static final Companion Companion = new Companion(null);
    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public ZoomLevels(final String name, final int minZ, final int maxZ, final int scale) {
        this.name = name;
        this.scale = scale;

        this.minZoom = minZ >= 2 ? minZ : 2;
        // 1.4426950408889634 = 1 / ln 2, so this subtracts log2(scale)
        int flooredZ = 31 - (int) (Math.log((double) this.scale) * 1.4426950408889634);
        // Example: scale 1500 has log2 of about 10.55, so the bound is 31 - 10 = 21, decremented
        // to 20, and maxZoom becomes the smaller of maxZ and 20. Scale 100 gives 24, which the
        // next line caps at 21.
        --flooredZ;
        if (flooredZ > 21) flooredZ = 21;
        this.maxZoom = maxZ <= flooredZ ? maxZ : flooredZ;
    }

    public final double getMinZoom() {
        return this.minZoom;
    }

    public final double getMaxZoom() {
        return this.maxZoom;
    }

    public final int getScale() {
        return this.scale;
    }
}
