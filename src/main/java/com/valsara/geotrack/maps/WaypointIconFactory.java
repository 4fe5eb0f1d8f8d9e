/*
 * Supplies the waypoint drawable for one style by calling the cache's getLocationMarker, and
 * serves as the lazy initializer behind MarkerIcons.getWaypointIcon2.
 */
package com.valsara.geotrack.maps;

import android.graphics.drawable.Drawable;

import com.valsara.geotrack.maps.bitmaps.MarkerIconCache;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class WaypointIconFactory extends Lambda<Drawable> implements Function0<Drawable> {

    WaypointIconFactory(int param) {
        super(0);
        this.style = param;
    }

    public final Drawable invoke() {
        return MarkerIconCache.instance.getLocationMarker(style);
    }

    final int style;
}
