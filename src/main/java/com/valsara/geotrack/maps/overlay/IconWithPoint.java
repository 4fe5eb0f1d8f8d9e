/*
 * Immutable pairing of a drawable with the point where it belongs. It holds both references
 * exactly as passed in.
 */
package com.valsara.geotrack.maps.overlay;

import android.graphics.drawable.Drawable;

import com.valsara.geotrack.maps.geometry.PointD;

final class IconWithPoint {
    private final Drawable icon;
    private final PointD point;

    public final Drawable getIcon() {
        return this.icon;
    }

    public final PointD getPoint() {
        return this.point;
    }

    public IconWithPoint(Drawable icon, PointD point) {
        super();
        this.icon = icon;
        this.point = point;
    }
}
