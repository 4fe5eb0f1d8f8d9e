/*
 * A ReusableBitmapDrawable that TileKey keeps in its persistent slot, with a stale flag that can
 * be set but never cleared; DrawableProvider queues stale ones again while offline mode is off.
 */
package com.valsara.geotrack.maps.tilecache;

import android.content.Context;
import android.graphics.Bitmap;

import com.valsara.geotrack.maps.bitmaps.ReusableBitmapDrawable;

public final class PersistentDrawable extends ReusableBitmapDrawable {
    private boolean stale;

    public final boolean isStale() {
        return this.stale;
    }

    public final void markStale() {
        this.stale = true;
    }

    public PersistentDrawable(Context context, Bitmap bitmap) {
        super(context, bitmap);
    }
}
