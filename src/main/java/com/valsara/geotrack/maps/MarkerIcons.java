/*
 * Holds four marker images for one style, each built only on first access through a Kotlin lazy
 * initializer that asks the shared marker icon cache. The constructor wires each lazy to a small
 * factory that stores only the style. The getters unwrap the lazy, so each image is fetched once
 * per instance and then reused. Three getters return drawables, and the waypoint marker getter
 * returns a map BitmapDescriptor.
 */
package com.valsara.geotrack.maps;

import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.BitmapDescriptor;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

public final class MarkerIcons {

    /**
     * Each field wraps one value computed on demand; the order start, end, waypoint icon, waypoint
     * marker matches indexes 0 to 3 of the properties array used by the getters.
     */
    private final Lazy startIcon;
    private final Lazy endIcon;
    private final Lazy waypointIcon;
    private final Lazy waypointMarker;

    /**
     * Nothing is loaded here: each factory only keeps the style, so construction is cheap and an
     * icon whose getter is never called is never fetched from the cache.
     */
    public MarkerIcons(int style) {
        startIcon = LazyKt.lazy(new StartIconFactory(style));
        endIcon = LazyKt.lazy(new EndIconFactory(style));
        waypointIcon = LazyKt.lazy(new WaypointIconFactory(style));
        waypointMarker = LazyKt.lazy(new WaypointMarkerFactory(style));
    }

    /**
     * The first call runs StartIconFactory and stores its result in the lazy; later calls return
     * that same Drawable object, so every caller of one MarkerIcons instance shares it.
     */
    public final Drawable getStartIcon2() {
        Lazy lazy = this.startIcon;
        KProperty property = properties[0];
        return (Drawable) lazy.getValue();
    }

    /**
     * Same pattern as the start icon; the end drawable comes from the cache's end marker for the
     * style given to the constructor.
     */
    public final Drawable getEndIcon2() {
        Lazy lazy = this.endIcon;
        KProperty property = properties[1];
        return (Drawable) lazy.getValue();
    }

    /**
     * The waypoint drawable is produced by WaypointIconFactory, which asks the cache for its
     * location marker rather than a waypoint-named entry.
     */
    public final Drawable getWaypointIcon2() {
        Lazy lazy = this.waypointIcon;
        KProperty property = properties[2];
        return (Drawable) lazy.getValue();
    }

    /**
     * Unlike the other three getters, this one yields a BitmapDescriptor, the type map markers
     * take as an icon; the cast must match what WaypointMarkerFactory returns.
     */
    public final BitmapDescriptor getWaypointMarker2() {
        Lazy lazy = this.waypointMarker;
        KProperty property = properties[3];
        return (BitmapDescriptor) lazy.getValue();
    }

    // Property references for the lazily delegated icons.
    static final KProperty[] properties = {
            Reflection.property1(new PropertyReference1Impl(
                    Reflection.getOrCreateKotlinClass(MarkerIcons.class),
                    "startIcon",
                    "getStartIcon()Landroid/graphics/drawable/Drawable;")),
            Reflection.property1(new PropertyReference1Impl(
                    Reflection.getOrCreateKotlinClass(MarkerIcons.class),
                    "endIcon",
                    "getEndIcon()Landroid/graphics/drawable/Drawable;")),
            Reflection.property1(new PropertyReference1Impl(
                    Reflection.getOrCreateKotlinClass(MarkerIcons.class),
                    "waypointIcon",
                    "getWaypointIcon()Landroid/graphics/drawable/Drawable;")),
            Reflection.property1(new PropertyReference1Impl(
                    Reflection.getOrCreateKotlinClass(MarkerIcons.class),
                    "waypointMarker",
                    "getWaypointMarker()Lcom/google/android/gms/maps/model/BitmapDescriptor;"))
    };
}
