/*
 * Returns the shared MapPreferences for any Context by passing its application Context, rather
 * than the Context itself, to the Companion's getOrCreate.
 */
package com.valsara.geotrack.maps;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

public final class MapPreferencesKt {
    public static final MapPreferences mapPreferences(Context $this$mapPreferences) {
        Intrinsics.checkParameterIsNotNull($this$mapPreferences, "$this$mapPreferences");
        MapPreferences.Companion companion = MapPreferences.Companion;
        Context applicationContext = $this$mapPreferences.getApplicationContext();
        Intrinsics.checkExpressionValueIsNotNull(applicationContext, "applicationContext");
        return companion.getOrCreate(applicationContext);
    }
}
