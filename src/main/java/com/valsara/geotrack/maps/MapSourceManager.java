/*
 * Keeps process-wide map rendering state in static fields: the chosen tile source, its zoom
 * metadata, a density scale, the current zoom and the resulting scaled tile size. The static
 * initializer registers two preference listeners, reads the stored source and runs a first reload.
 * The first use therefore needs a context in AppContextHolder and passes the main-thread assertion
 * in reloadMapSource. Later changes arrive through the listeners, which call setDensityScale, or
 * setMapSourceName followed by refreshMapSource. A reload picks a tile source or the Google
 * provider, resets zoom and density, and tells the registered view to switch provider.
 */
package com.valsara.geotrack.maps;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.valsara.geotrack.common.AppContextHolder;
import com.valsara.geotrack.common.Assertions;
import com.valsara.geotrack.common.PreferencesKt;
import com.valsara.geotrack.maps.bitmaps.MathUtils;
import com.valsara.geotrack.maps.google.GoogleMapProvider;
import com.valsara.geotrack.maps.tiles.TileSource;
import com.valsara.geotrack.maps.tiles.TileSources;
import com.norrifen.threads.ThreadExtensionKt;

import java.lang.ref.WeakReference;

import kotlin.jvm.internal.Intrinsics;

public final class MapSourceManager {
    private static volatile TileSource currentTileSource;
    private static volatile ZoomLevels tileSourceMetaData;
    private static volatile double scaledTileSize;
    private static volatile double zoomLevel;

    /**
     * Held weakly so this static field does not keep the view reachable. get returns null once the
     * view is collected or cleared.
     */
    private static WeakReference<MapViewSwitcher> mapViewRef;
    /**
     * Multiplier on the metadata scale in getDisplayTileSize. It stays 1 until the first reload
     * applies a density.
     */
    private static volatile double densityScale;
    private static final SharedPreferences.OnSharedPreferenceChangeListener densityListener;
    /**
     * Resource string compared by MapSourceChangeListener against every changed preference key.
     */
    private static final String mapSourceKey;
    static private volatile String mapSourceName;
    private static final SharedPreferences.OnSharedPreferenceChangeListener mapSourceListener;
    public final static MapSourceManager INSTANCE = new MapSourceManager();

    static {
    mapViewRef = new WeakReference(null);
    densityScale = 1.0d;

    densityListener = (SharedPreferences.OnSharedPreferenceChangeListener)DensityChangeListener.INSTANCE;

    PreferencesKt.registerListener(densityListener);
    AppContextHolder.Companion companion = AppContextHolder.companion;
    Object obj = AppContextHolder.companion.getAppContextRef().get();
    if (obj == null) {
        Intrinsics.throwNpe();
    }
    Intrinsics.checkExpressionValueIsNotNull(obj, "appContextRef.get()!!");
    mapSourceKey = ((Context) obj).getResources().getString(MapResources.string.KeyListMapSource);
    AppContextHolder.Companion companion2 = AppContextHolder.companion;
    Object obj2 = AppContextHolder.companion.getAppContextRef().get();
    if (obj2 == null) {
        Intrinsics.throwNpe();
    }
    Intrinsics.checkExpressionValueIsNotNull(obj2, "appContextRef.get()!!");
    mapSourceName = MapPreferencesKt.mapPreferences((Context)obj2).getMapSource();

    mapSourceListener = (SharedPreferences.OnSharedPreferenceChangeListener)MapSourceChangeListener.INSTANCE;

    PreferencesKt.registerListener(mapSourceListener);
    // Runs last, after mapSourceName is read, because the reload picks its source from that name.
    // It fills tileSourceMetaData, zoomLevel, densityScale and scaledTileSize, and also
    // currentTileSource except on the Google path.
    INSTANCE.reloadMapSource();
    }

    private MapSourceManager() {
    }

    /**
     * Metadata is stored first because applyZoomLevel reads it through getDisplayTileSize. Zoom
     * then resets to the source minimum, and the density pass recomputes the tile size with the
     * new scale.
     */
    private final void applyTileSourceMeta(ZoomLevels zoomLevels, double d) {
        tileSourceMetaData = zoomLevels;
        applyZoomLevel(zoomLevels.getMinZoom());
        applyDensityScale(d);
    }

    private final void selectTileSource(String name) {
        currentTileSource = TileSources.INSTANCE.forName(name);
        TileSource tileSource = currentTileSource;
        // A null result from forName ends here as an uninitialized-property error instead of a
        // later null dereference.
        if(tileSource == null) {
            Intrinsics.throwUninitializedPropertyAccessException("currentTileSource");
        }
        ZoomLevels meta = tileSource.getMetaData();
        AppContextHolder.Companion companion = AppContextHolder.companion;
        Object obj = AppContextHolder.companion.getAppContextRef().get();
        if (obj == null) {
            Intrinsics.throwNpe();
        }
        Intrinsics.checkExpressionValueIsNotNull(obj, "appContextRef.get()!!");
        // Tile sources take the user's magnification factor. A factor of 0 gives automatic density
        // and a positive one is used as is.
        applyTileSourceMeta(meta, MapPreferencesKt.mapPreferences((Context) obj).getMagnificationFactor());
    }

    private final void reloadMapSource() {
        ThreadExtensionKt.assertMainThread();
        AppContextHolder.Companion companion = AppContextHolder.companion;
        Object obj = AppContextHolder.companion.getAppContextRef().get();
        if (obj == null) {
            Intrinsics.throwNpe();
        }
        Intrinsics.checkExpressionValueIsNotNull(obj, "appContextRef.get()!!");
        Resources resources = ((Context) obj).getResources();
        String str = mapSourceName;
        // Each branch compares the stored name with a preference value from resources, so matching
        // follows those resource strings rather than fixed text.
        if(Intrinsics.areEqual((Object) str, (Object) resources.getString(MapResources.string.PrefKeyMapnik))) {
            selectTileSource("Mapnik");
        }
        else if(Intrinsics.areEqual((Object) str, (Object) resources.getString(MapResources.string.PrefKeyHikeBike))) {
            selectTileSource("HikeBikeMap");
        }
        else if(Intrinsics.areEqual((Object) str, (Object) resources.getString(MapResources.string.PrefKeyTopo))) {
            selectTileSource("OpenTopoMap");
        }
        else if(Intrinsics.areEqual((Object) str, (Object) resources.getString(MapResources.string.PrefKeyTerrain))) {
            selectTileSource("StamenTerrain");
        }
        else {
            // Any unknown source falls back to Google after reporting the bug
            if(!Intrinsics.areEqual((Object) str, (Object) resources.getString(MapResources.string.PrefKeyGoogle))) {
                Assertions.check(false, "BUG");
            }
            applyGoogleSource();
        }
        // The view is notified only after the new source and scales are in place, and only if one
        // is registered and still reachable.
        MapViewSwitcher mapViewSwitcher2 = (MapViewSwitcher) mapViewRef.get();
        if(mapViewSwitcher2 != null) {
           mapViewSwitcher2.switchMapProvider();
        }
    }

    private final void applyDensityScale(double d) {
        if(d <= 0.0d)  {
            AppContextHolder.Companion companion = AppContextHolder.companion;
            Object obj = AppContextHolder.companion.getAppContextRef().get();
            if(obj == null) {
                Intrinsics.throwNpe();
            }
            Intrinsics.checkExpressionValueIsNotNull(obj, "appContextRef.get()!!");
            Resources resources = ((Context) obj).getResources();
            Intrinsics.checkExpressionValueIsNotNull(resources, "GlobalData.appContext.resources");
            // Density is densityDpi over 160. For example, 480 gives 3.0, while 640 gives 4.0,
            // which becomes 3.0 when d is 0 but stays 4.0 when d is negative.
            double scale = (double) resources.getDisplayMetrics().densityDpi / (double) 160;
            // A factor of zero means automatic scaling limited to 1..3; a negative one takes the raw density
            if(d >= 0.0d) {
                scale = MathUtils.INSTANCE.clamp(scale, 1.0d, 3.0d);
            }
            d = scale;
        }
        densityScale = d;
        // The cached tile size follows the new density at once, not at the next zoom change.
        applyZoomLevel(zoomLevel);
    }

    private final void applyGoogleSource() {
        // Google passes -1, so its density is the raw display density without the 1..3 clamp,
        // whatever the magnification preference says.
        applyTileSourceMeta((ZoomLevels) GoogleMapProvider.instance, -1.0d);
    }

    private final void applyZoomLevel(double d) {
        // Tile size doubles per zoom step: a display tile size of 256 at zoom 3 gives 2048, and
        // fractional zooms give in-between sizes.
        scaledTileSize = ((double) getDisplayTileSize()) * Math.pow(2.0d, d);
        zoomLevel = d;
    }

    private final int getMaxZoomLevel() {
        ZoomLevels zoomLevels = tileSourceMetaData;
        if(zoomLevels == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tileSourceMetaData");
        }
        // Returns the metadata's getScale value, which getDisplayTileSize multiplies by
        // densityScale.
        return zoomLevels.getScale();
    }

    /**
     * Clamps the request into the source's zoom range and recomputes only when the clamped value
     * differs from the current zoom. It always returns the cached scaledTileSize.
     */
    public final double applyScale(double scale) {
        double newZoom = scaleToZoom(scale);
        if(newZoom != zoomLevel) {
            applyZoomLevel(newZoom);
        }
        return scaledTileSize;
    }

    /**
     * Uses a fixed range of 2..21 that ignores the current source's metadata, so 1 becomes 2 and
     * 25 becomes 21.
     */
    public final int clampZoomLevel(int i) {
        return MathUtils.INSTANCE.clamp(i, 2, 21);
    }

    public static final String getMapSourceKey(MapSourceManager mapSourceManager)
    {
        return mapSourceKey;
    }

    public static final String getMapSourceName(MapSourceManager mapSourceManager)
    {
        return mapSourceName;
    }

    /**
     * Throws until a non-Google source has been selected, because the Google path never assigns
     * currentTileSource.
     */
    public final TileSource getCurrentTileSource() {
        TileSource tileSource = currentTileSource;
        if(tileSource == null)
            Intrinsics.throwUninitializedPropertyAccessException("currentTileSource");
        return tileSource;
    }

    public static final void refreshMapSource(MapSourceManager mapSourceManager) {
        mapSourceManager.reloadMapSource();
    }

    public static final void setDensityScale(MapSourceManager mapSourceManager,
                                      double magnificationFactor) {
        mapSourceManager.applyDensityScale(magnificationFactor);
    }

    /**
     * Only stores the name; nothing changes until refreshMapSource runs.
     */
    public static final void setMapSourceName(MapSourceManager mapSourceManager,
                                       String name) {
        mapSourceName = name;
    }

    /**
     * Replaces any earlier view, so only the latest registered one receives switchMapProvider
     * calls.
     */
    public final void setMapView(MapViewSwitcher mapViewSwitcher) {
        Intrinsics.checkParameterIsNotNull(mapViewSwitcher, "manager");
        mapViewRef = new WeakReference(mapViewSwitcher);
    }

    /**
     * Only clamps the input into the metadata's minimum and maximum zoom, with no conversion. With
     * a range of 2 to 18, 20.5 gives 18 and 1 gives 2.
     */
    public final double scaleToZoom(double d) {
        MathUtils mathUtils = MathUtils.INSTANCE;
        ZoomLevels zoomLevels = tileSourceMetaData;
        if(zoomLevels == null)
            Intrinsics.throwUninitializedPropertyAccessException("tileSourceMetaData");
        double minZoom = zoomLevels.getMinZoom();
        zoomLevels = tileSourceMetaData;
        if(zoomLevels == null)
            Intrinsics.throwUninitializedPropertyAccessException("tileSourceMetaData");
        return mathUtils.clamp(d, minZoom, zoomLevels.getMaxZoom());
    }

    /**
     * The cast truncates toward zero: a scale of 256 with densityScale 1.5 gives 384, and with 1.3
     * gives 332 from 332.8.
     */
    public final int getDisplayTileSize() {
        return (int) (densityScale * (double) this.getMaxZoomLevel());
    }

    public final void clearMapView(MapViewSwitcher mapViewSwitcher) {
        Intrinsics.checkParameterIsNotNull(mapViewSwitcher, "manager");
        // Clears only when the stored view is this same instance, so a newer view registered in
        // between is kept.
        if((MapViewSwitcher) mapViewRef.get() == mapViewSwitcher) {
            mapViewRef = new WeakReference(null);
        }
    }
}
