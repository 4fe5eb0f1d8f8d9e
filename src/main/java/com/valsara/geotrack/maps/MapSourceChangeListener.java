/*
 * Shared single-instance preference listener that reacts only to the map source key. It reads the
 * stored source and, when it differs from MapSourceManager's current name, stores the new name and
 * triggers a reload.
 */
package com.valsara.geotrack.maps;

import android.content.Context;
import android.content.SharedPreferences;

import com.valsara.geotrack.common.AppContextHolder;

import kotlin.jvm.internal.Intrinsics;

final class MapSourceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static final MapSourceChangeListener INSTANCE = new MapSourceChangeListener();

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String str) {
        if(Intrinsics.areEqual((Object) str, (Object) MapSourceManager.getMapSourceKey(MapSourceManager.INSTANCE))) {
            AppContextHolder.Companion companion = AppContextHolder.companion;
            Object obj = AppContextHolder.companion.getAppContextRef().get();
            if(obj == null) {
                Intrinsics.throwNpe();
            }
            Intrinsics.checkExpressionValueIsNotNull(obj, "appContextRef.get()!!");
            String mapSource = MapPreferencesKt.mapPreferences((Context)obj).getMapSource();
            // Skipping an equal name keeps a repeated write of the same value from reloading. The
            // name must be stored before the refresh, because reloadMapSource reads it from
            // mapSourceName.
            if(!Intrinsics.areEqual((Object) MapSourceManager.getMapSourceName(MapSourceManager.INSTANCE), (Object) mapSource)) {
                MapSourceManager.setMapSourceName(MapSourceManager.INSTANCE, mapSource);
                MapSourceManager.refreshMapSource(MapSourceManager.INSTANCE);
            }
        }
    }
}
