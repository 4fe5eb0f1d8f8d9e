/*
 * Supplies the end marker drawable for one style by asking the shared MarkerIconCache each time it
 * is invoked, and serves as the initializer of a lazy value in MarkerIcons.
 */
package com.valsara.geotrack.maps;

import android.graphics.drawable.Drawable;

import com.valsara.geotrack.maps.bitmaps.MarkerIconCache;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class EndIconFactory extends Lambda<Drawable> implements Function0<Drawable> {

    EndIconFactory(int param) {
        super(0);
        this.style = param;
    }

    public final Drawable invoke() {
        return MarkerIconCache.instance.getEndMarker(style);
    }

    final int style;
}
