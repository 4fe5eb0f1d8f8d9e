/*
 * Supplies the start marker drawable for one style from the shared MarkerIconCache, and serves as
 * the lazy initializer behind MarkerIcons.getStartIcon2.
 */
package com.valsara.geotrack.maps;

import android.graphics.drawable.Drawable;

import com.valsara.geotrack.maps.bitmaps.MarkerIconCache;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class StartIconFactory extends Lambda<Drawable> implements Function0<Drawable> {

    StartIconFactory(int param) {
        super(0);
        this.style = param;
    }

    public final Drawable invoke() {
        return MarkerIconCache.instance.getStartMarker(style);
    }

    final int style;
}
