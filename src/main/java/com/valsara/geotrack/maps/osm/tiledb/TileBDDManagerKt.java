/*
 * Gets the tile database manager for any Context by passing that context's application context to
 * TileBDDManager.Companion.getOrCreate, so callers holding an Activity or Service context all
 * supply the same argument.
 */
package com.valsara.geotrack.maps.osm.tiledb;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

public final class TileBDDManagerKt {
    public static final TileBDDManager tileBDDManager(Context $this$tileBDDManager) {
        Intrinsics.checkParameterIsNotNull($this$tileBDDManager, "$this$tileBDDManager");
        TileBDDManager.Companion companion = TileBDDManager.Companion;
        Context applicationContext = $this$tileBDDManager.getApplicationContext();
        Intrinsics.checkExpressionValueIsNotNull(applicationContext, "applicationContext");
        return companion.getOrCreate(applicationContext);
    }

}
