/*
 * One colored run of GeoPoints for drawing, with a LatLng copy for the Google Maps API that is
 * built on the first getPointsLatLng call and then cached. The array given to the constructor is
 * stored and returned as is, and the cached LatLng copy reflects its contents at the first call.
 */
package com.valsara.geotrack.maps;

import com.google.android.gms.maps.model.LatLng;
import com.valsara.geotrack.common.geoid.GeoPoint;

import org.jetbrains.annotations.NotNull;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public class RoutePart {
    private final int color;
    private final GeoPoint[] points;
    /**
     * Kotlin's lazy, in its default mode, runs the initializer once under synchronization and
     * keeps the result.
     */
    private final Lazy pointsLatLng$delegate;

    public RoutePart(int color, @NotNull GeoPoint[] points) {
        this.color = color;
        this.points = points;
        final Function0 initializer = new LatLngBuilder();

        this.pointsLatLng$delegate = LazyKt.lazy(initializer);
    }

    @NotNull
    public final LatLng[] getPointsLatLng() {
        Lazy delegate = this.pointsLatLng$delegate;
        return (LatLng[])delegate.getValue();
    }

    public final int getColor() {
        return this.color;
    }

    @NotNull
    public final GeoPoint[] getPoints() {
        return this.points;
    }

    /**
     * Maps each GeoPoint to a LatLng by latitude and longitude. The local array shadows the points
     * field, which is why the source is read through RoutePart.this.getPoints().
     */
    private final class LatLngBuilder extends Lambda<LatLng[]> implements Function0<LatLng[]> {
        LatLngBuilder() {
            super(0);
        }

        @NotNull
        public final LatLng[] build() {
            final int n = points.length;
            LatLng[] points = new LatLng[n];

            GeoPoint p;
            for(int i = 0; i < n; ++i) {
                p = RoutePart.this.getPoints()[i];
                points[i] = new LatLng(p.getLatitude(), p.getLongitude());
            }

            return points;
        }

        @Override
        public LatLng[] invoke() {
            return this.build();
        }
    }
}
