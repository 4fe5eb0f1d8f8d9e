/*
 * Supplies the waypoint map marker as a BitmapDescriptor from the cache's getLocationIcon for one
 * style, and serves as the lazy initializer behind MarkerIcons.getWaypointMarker2.
 */
package com.valsara.geotrack.maps;

import com.google.android.gms.maps.model.BitmapDescriptor;

import com.valsara.geotrack.maps.bitmaps.MarkerIconCache;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class WaypointMarkerFactory extends Lambda<BitmapDescriptor> implements Function0<BitmapDescriptor> {

    WaypointMarkerFactory(int param) {
        super(0);
        this.style = param;
    }

    public final BitmapDescriptor invoke() {
        return MarkerIconCache.instance.getLocationIcon(style);
    }

    final int style;
}
