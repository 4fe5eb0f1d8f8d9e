/*
 * Identifies a map tile by zoom, column, row and depth packed into one long, and carries the
 * tile's drawables and expiry time between the loaders and DrawableProvider. createKey and
 * fromPackedKey fetch instances through a shared SoftRefValueMap whose load builds a TileKey from
 * the packed long. Equality, hashing and ordering use only the packed value. A tile never holds a
 * persistent and a soft drawable at once, and the setters share the object's lock. The companion
 * also decodes image bytes into either kind of drawable.
 */
package com.valsara.geotrack.maps.tilecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.valsara.geotrack.common.AppContextHolder;
import com.valsara.geotrack.maps.bitmaps.ReusableBitmapDrawable;
import com.norrifen.cache.SoftRefValueMap;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Packed key layout: depth in bits 58-62, zoom in bits 52-57,
 * column in bits 26-51, row in bits 0-25.
 */
public final class TileKey implements Comparable {
    public static final Companion Companion = new Companion(null);

    /**
     * The pool's load turns the Number it is given into a long and builds a new TileKey from it.
     */
    private static final SoftRefValueMap KEY_FACTORY = (SoftRefValueMap) (new SoftRefValueMap() {
        public TileKey newKey(long key) {
            return new TileKey(key);
        }

        @Override
        public Object load(Comparable key) {
            return this.newKey(((Number) key).longValue());
        }
    });

    private final long packedKey;
    private final int zoom;
    private final int column;

    /**
     * The drawable and expiry fields are volatile, so the unsynchronized getters see values
     * written under the lock by other threads.
     */
    private volatile PersistentDrawable persistentDrawable;
    private volatile long expires;
    private final int row;

    public int compareByKey(TileKey other) {
        Intrinsics.checkParameterIsNotNull(other, "other");
        // A signed comparison is enough: with depth under 32, bit 63 stays clear, so packed keys
        // are non-negative and sort by depth, then zoom, column and row.
        return this.packedKey < other.packedKey ? -1 : (this.packedKey == other.packedKey ? 0 : 1);
    }

    private final int depth;
    private volatile ReusableBitmapDrawable softDrawable;

    public static final SoftRefValueMap getFactory() {
        return KEY_FACTORY;
    }

    public final long getExpires() {
        // Reports 0 while a soft drawable is held; otherwise it reports the stored time, which
        // starts at Long.MAX_VALUE.
        return softDrawable == null ? expires : 0;
    }

    public final synchronized void setExpiresIfEarlier(long time) {

        // Only ever lowers the time: from Long.MAX_VALUE, a call with 1000 stores 1000 and a later
        // 2000 is ignored; while a soft drawable is held, the comparison is against 0.
        if (time < getExpires()) {
            this.expires = time;
        }
    }

    public final void setDrawable(BitmapDrawable drawable) {
        Intrinsics.checkParameterIsNotNull(drawable, "drawable");
        // PersistentDrawable is tested first because it is also a ReusableBitmapDrawable; any
        // other BitmapDrawable is ignored.
        if (drawable instanceof PersistentDrawable) {
            setPersistentDrawable((PersistentDrawable) drawable);
        } else if (drawable instanceof ReusableBitmapDrawable) {
            setSoftDrawable((ReusableBitmapDrawable) drawable);
        }

    }

    public final synchronized void setPersistentDrawable(PersistentDrawable persistentDrawable) {

        if (this.persistentDrawable != persistentDrawable) {
            this.persistentDrawable = persistentDrawable;
            // A new persistent drawable evicts the soft one; setting null leaves the soft slot as
            // it was.
            if (persistentDrawable != null) {
                setSoftDrawable((ReusableBitmapDrawable) null);
            }
        }
    }

    public final synchronized void setSoftDrawable(ReusableBitmapDrawable softDrawable) {

        if (this.softDrawable != softDrawable) {
            // While a persistent drawable is set, null is stored instead, so the two slots are
            // never both filled.
            this.softDrawable = persistentDrawable != null ? null : softDrawable;
        }
    }

    public final ReusableBitmapDrawable getSoftDrawable() {
        return this.softDrawable;
    }

    private TileKey(int zoom, int column, int row, int depth) {
        this.zoom = zoom;
        this.column = column;
        this.row = row;
        this.depth = depth;
        this.expires = Long.MAX_VALUE;
        // Each value must fit its bit range, because packKey ORs the shifted values without
        // masking them.
        long packedKey = Companion.packKey((long) this.zoom, (long) this.column, (long) this.row, (long) this.depth);
        this.packedKey = packedKey;
    }

    public TileKey(long packedKey) {
        // Masks match the field widths; for example zoom 3, column 5, row 2, depth 0 packs to
        // 3<<52 | 5<<26 | 2 and unpacks back to 3, 5, 2, 0.
        this((int) (packedKey >> 52) & 0x3f, (int) (packedKey >> 26) & 0x3ffffff, 0x3ffffff & (int) packedKey, (int) (packedKey >> 58) & 0x1f);
    }

    public final synchronized void setExpires(long i) {

        this.expires = i;
    }

    public final PersistentDrawable getPersistentDrawable() {
        return this.persistentDrawable;
    }

    @Override
    public int compareTo(Object o) {
        return compareByKey((TileKey) o);
    }

    public final boolean hasDrawable() {
        return this.persistentDrawable != null || this.softDrawable != null;
    }

    public final long getPackedKey() {
        return this.packedKey;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        } else if (other == this) {
            return true;
        } else if (!(other instanceof TileKey)) {
            return false;
        } else {
            // Only the packed key is compared, so drawables and expiry play no part, and any two
            // keys for the same tile are equal.
            return this.packedKey == ((TileKey) other).packedKey;
        }
    }

    public final int getZoom() {
        return this.zoom;
    }

    public final int getColumn() {
        return this.column;
    }

    public final int getRow() {
        return this.row;
    }

    @Override
    public int hashCode() {
        return Long.valueOf(this.packedKey).hashCode();
    }

    public final int getDepth() {
        return this.depth;
    }

    @Override
    public String toString() {
        // Depth is left out, so keys that differ only in depth print the same, for example
        // "/3/5/2".
        return "/" + this.zoom + "/" + this.column + "/" + this.row;
    }

    public static final class Companion {
        private final Bitmap decodeBitmap(byte[] data, BitmapFactory.Options options) {
            // Forces full-size decoding with 16-bit RGB_565 pixels, whatever createReuseOptions
            // set.
            options.inSampleSize = 1;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap dbBmp = null;

            try {
                // Exceptions are swallowed, so bytes that cannot be decoded and a failed decode
                // both yield null.
                dbBmp = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            } catch (Exception e) {
            }

            return (Bitmap) dbBmp;
        }

        public final long packKey(long zoom, long column, long row, long depth) {
            return zoom << 52 | column << 26 | row | (long) depth << 58;
        }

        public final TileKey createKey(int zoom, int x, int y, int depth) {

            return TileKey.Companion.fromPackedKey(packKey((long) zoom, (long) x, (long) y, (long) depth));
        }

        public final TileKey fromPackedKey(long key) {
            Object tileKey = TileKey.getFactory().get((Comparable) key);
            if (tileKey == null) {
                Intrinsics.throwNpe();
            }

            return (TileKey) tileKey;
        }

        public final ReusableBitmapDrawable decodeDrawable(byte[] bits, int density, boolean persistent) {
            Intrinsics.checkParameterIsNotNull(bits, "bits");
            BitmapFactory.Options options = ReusableBitmapDrawable.Companion.createReuseOptions(density, density);

            Bitmap bitmap = decodeBitmap(bits, options);
            ReusableBitmapDrawable drawable = null;
            // A failed decode returns null without touching the app context; a successful one
            // needs the app context set, or it throws.
            if (bitmap != null) {
                Object appContext = AppContextHolder.Companion.getAppContextRef().get();
                if (appContext == null) {
                    Intrinsics.throwNpe();
                }
                Intrinsics.checkExpressionValueIsNotNull(appContext, "appContextRef.get()!!");
                Context context = (Context) appContext;
                // When persistent is true the result is a PersistentDrawable, which setDrawable
                // puts in the persistent slot; otherwise it is a plain ReusableBitmapDrawable for
                // the soft slot.
                drawable = persistent ? (ReusableBitmapDrawable) (new PersistentDrawable(context, bitmap)) : new ReusableBitmapDrawable(context, bitmap);
            }

            return (ReusableBitmapDrawable) drawable;
        }

        public final void clearPool() {
            TileKey.getFactory().clear();
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

}
