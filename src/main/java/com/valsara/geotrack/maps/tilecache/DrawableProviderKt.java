/*
 * Gets the DrawableProvider for a Context through DrawableProvider.Companion.getOrCreate, passing
 * the context itself rather than its application context as the tile database helper does.
 */
package com.valsara.geotrack.maps.tilecache;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

public final class DrawableProviderKt {
    public static final DrawableProvider drawableProvider(Context $this$drawableProviderManager) {
        Intrinsics.checkParameterIsNotNull($this$drawableProviderManager, "$this$drawableProviderManager");
        return DrawableProvider.Companion.getOrCreate($this$drawableProviderManager);
    }
}
