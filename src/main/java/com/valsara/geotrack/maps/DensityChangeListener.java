/*
 * Shared single-instance preference listener that reacts only to the magnification key. It reads
 * the map preferences through the application context and pushes the new magnification factor into
 * MapSourceManager.
 */
package com.valsara.geotrack.maps;

import android.content.Context;
import android.content.SharedPreferences;

import com.valsara.geotrack.common.AppContextHolder;

import kotlin.jvm.internal.Intrinsics;

final class DensityChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static final DensityChangeListener INSTANCE = new DensityChangeListener();

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String str) {
        if(Intrinsics.areEqual((Object) str, (Object) MapPreferences.Companion.getMagnificationKey())) {
            AppContextHolder.Companion companion = AppContextHolder.companion;
            Object obj = AppContextHolder.companion.getAppContextRef().get();
            if(obj == null) {
                Intrinsics.throwNpe();
            }
            Intrinsics.checkExpressionValueIsNotNull(obj, "appContextRef.get()!!");
            MapPreferences mapPreferences = MapPreferencesKt.mapPreferences((Context)obj);
            // Google maps are skipped because applyGoogleSource always applies -1, which takes the
            // raw display density. A magnification change therefore leaves the Google density
            // alone.
            if(!mapPreferences.isGoogleMap()) {
                MapSourceManager.setDensityScale(MapSourceManager.INSTANCE, mapPreferences.getMagnificationFactor());
            }
        }
    }
}
