/*
 * A two-point route part from start to end, drawn in the color MarkerIconCache gives for lost
 * trips. It adds no behavior beyond RoutePart.
 */
package com.valsara.geotrack.maps;

import com.valsara.geotrack.common.geoid.GeoPoint;
import com.valsara.geotrack.maps.bitmaps.MarkerIconCache;

import kotlin.jvm.internal.Intrinsics;

public final class RouteOverlay extends RoutePart {

    public RouteOverlay(GeoPoint startPoint, GeoPoint endPoint) {
        super(MarkerIconCache.instance.getLostTripColor(), new GeoPoint[] { startPoint, endPoint });
        Intrinsics.checkParameterIsNotNull(startPoint, "startPoint");
        Intrinsics.checkParameterIsNotNull(endPoint, "endPoint");
    }
}
