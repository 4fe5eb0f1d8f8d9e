/*
 * Supplies the drawable to paint for each map tile and drives four tile sources: a
 * DatabaseTileProvider, a DownloadProvider, a TileDrawableCreator and an AdvanceLoader built on
 * the DownloadProvider. getDrawable answers at once from what the TileKey already holds or from
 * what the database provider returns; otherwise it starts requests and shows a loading image. Each
 * of the first three sources reports a tile through a listener that must run on the main thread
 * and invalidates the map view given to setMapView. The sources work between register and
 * unregister. The offline-mode preference, followed through the shared-preference listener,
 * decides whether stale stored tiles are queued again.
 */
package com.valsara.geotrack.maps.tilecache;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.valsara.geotrack.common.AppContextHolder;
import com.valsara.geotrack.common.PreferencesKt;
import com.valsara.geotrack.maps.MapPreferences;
import com.valsara.geotrack.maps.MapPreferencesKt;
import com.valsara.geotrack.maps.R;
import com.valsara.geotrack.maps.bitmaps.ReusableBitmapDrawable;
import com.valsara.geotrack.maps.osm.tiledb.TileBDDManagerKt;
import com.norrifen.lazy.SingleArgLazy;
import com.norrifen.threads.ThreadExtensionKt;

import java.lang.ref.WeakReference;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class DrawableProvider implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static final Companion Companion = new Companion(null);

    /**
     * Weak, so the provider does not keep the view alive; it starts empty, so the listeners skip
     * invalidation until setMapView is called.
     */
    private WeakReference<View> mapViewRef;

    /**
     * Read only by the database listener, to decide whether a stale stored tile is queued again.
     */
    private boolean online;
    private final TileDrawableCreator downloadProvider;
    private final DatabaseTileProvider memoryCache;
    private final DownloadProvider diskCache;
    private final Bitmap loadingBitmap;
    private final BitmapDrawable loadingDrawable;
    private final AdvanceLoader tileLoader;

    private DrawableProvider(Context context) {
        super();
        // The loading image is required: if it fails to decode, construction throws.
        Bitmap loadingBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.tile_loading);
        if (loadingBitmap == null) {
            Intrinsics.throwNpe();
        }

        this.loadingBitmap = loadingBitmap;
        this.loadingDrawable = new BitmapDrawable(context.getResources(), this.loadingBitmap);
        this.mapViewRef = new WeakReference<View>(null);

        // Listener for TileDrawableCreator: redraws the map once the tile it reports has a soft
        // drawable.
        final class SoftTileListener extends Lambda implements Function1 {
            SoftTileListener() {
                super(1);
            }

            @Override
            public Object invoke(Object tile) {
                this.onTile((TileKey) tile);
                return Unit.INSTANCE;
            }

            public final void onTile(TileKey tile) {
                Intrinsics.checkParameterIsNotNull(tile, "tile");
                ThreadExtensionKt.assertMainThread();
                if (tile.getSoftDrawable() != null) {
                    View mapView = (View) DrawableProvider.this.mapViewRef.get();
                    if (mapView != null) {
                        mapView.invalidate();
                    }
                }

            }
        }
        this.downloadProvider = new TileDrawableCreator(context, (Function1) (new SoftTileListener()));
        // Listener for DownloadProvider: redraws the map once the tile it reports holds a
        // persistent drawable.
        final class PersistentTileListener extends Lambda implements Function1 {


            PersistentTileListener() {
                super(1);
            }

            @Override
            public Object invoke(Object tile) {
                this.onTile((TileKey) tile);
                return Unit.INSTANCE;
            }

            public final void onTile(TileKey tile) {
                Intrinsics.checkParameterIsNotNull(tile, "tile");
                ThreadExtensionKt.assertMainThread();
                if (tile.getPersistentDrawable() != null) {
                    View mapView = (View) DrawableProvider.this.mapViewRef.get();
                    if (mapView != null) {
                        mapView.invalidate();
                    }
                }
            }
        }
        this.diskCache = new DownloadProvider(context, (Function1) (new PersistentTileListener()));
        // Listener for DatabaseTileProvider, with three outcomes chosen by what the reported tile
        // now holds.
        final class TileStateListener extends Lambda implements Function1 {


            TileStateListener() {
                super(1);
            }

            @Override
            public Object invoke(Object tile) {
                this.onTile((TileKey) tile);
                return Unit.INSTANCE;
            }

            public final void onTile(TileKey tile) {
                Intrinsics.checkParameterIsNotNull(tile, "tile");
                ThreadExtensionKt.assertMainThread();
                if (tile.getPersistentDrawable() != null) {
                    PersistentDrawable persistentDrawable = tile.getPersistentDrawable();
                    if (persistentDrawable == null) {
                        Intrinsics.throwNpe();
                    }

                    // A stale stored tile is still shown, but it is queued again with the false
                    // flag, and only while offline mode is off.
                    if (persistentDrawable.isStale() && DrawableProvider.this.online) {
                        DrawableProvider.this.diskCache.enqueue(tile, false);
                    }

                    View mapView = (View) DrawableProvider.this.mapViewRef.get();
                    if (mapView == null) {
                        return;
                    }

                    mapView.invalidate();
                } else if (tile.getSoftDrawable() == null) {
                    DrawableProvider.this.diskCache.enqueue(tile, true);
                    DrawableProvider.this.downloadProvider.buildDrawableU(tile);
                } else {
                    // Only a soft drawable is present: the tile is queued with the false flag and
                    // the view is redrawn to show the soft drawable.
                    DrawableProvider.this.diskCache.enqueue(tile, false);
                    View mapView = (View) DrawableProvider.this.mapViewRef.get();
                    if (mapView == null) {
                        return;
                    }

                    mapView.invalidate();
                }

            }
        }
        // Built after diskCache and downloadProvider, the two fields its listener calls into.
        this.memoryCache = new DatabaseTileProvider(context, (Function1) (new TileStateListener()));
        this.tileLoader = new AdvanceLoader(context, diskCache);
        // Starts from the saved offline-mode setting; later changes arrive through
        // onSharedPreferenceChanged once register has added the listener.
        this.online = !MapPreferencesKt.mapPreferences(context).isOfflineMode();
    }

    public DrawableProvider(Context context, DefaultConstructorMarker marker) {
        this(context);
    }

    /**
     * Lookup order: the tile's persistent drawable, then its soft drawable, then
     * DatabaseTileProvider.loadStoredTile. Every branch returns a drawable, with the loading image
     * as the last fallback, so the result is never null.
     */
    public final BitmapDrawable getDrawable(TileKey tile) {
        Intrinsics.checkParameterIsNotNull(tile, "tile");
        PersistentDrawable persistentDrawable = tile.getPersistentDrawable();
        if (persistentDrawable != null) {
            return (BitmapDrawable) persistentDrawable;
        } else {
            ReusableBitmapDrawable soft = tile.getSoftDrawable();
            if (soft != null) {
                // A tile that has only a soft drawable is queued with the false flag each time it
                // is requested.
                diskCache.enqueue(tile, false);
                return (BitmapDrawable) soft;
            } else {
                soft = this.memoryCache.loadStoredTile(tile);
                if (soft != null) {
                    // A drawable from the store that is not a PersistentDrawable is queued with
                    // the false flag.
                    if (!(soft instanceof PersistentDrawable)) {
                        this.diskCache.enqueue(tile, false);
                    }

                    return (BitmapDrawable) soft;
                } else {
                    // Missed everywhere: preload through AdvanceLoader, request the tile from the
                    // database provider, then use whatever TileDrawableCreator already has for it.
                    this.tileLoader.preloadTile(tile);
                    this.memoryCache.requestTileDrawable(tile);
                    soft = this.downloadProvider.getDrawable(tile);
                    return soft == null ? (BitmapDrawable) this.loadingDrawable : (BitmapDrawable) soft;
                }
            }
        }
    }

    /**
     * Starts all four sources and then listens for preference changes; unregister undoes these
     * steps in reverse order.
     */
    public final void register() {
        this.memoryCache.enable();
        this.diskCache.start();
        this.downloadProvider.start();
        this.tileLoader.enable();
        PreferencesKt.registerListener((SharedPreferences.OnSharedPreferenceChangeListener) this);
    }

    public final void setMapView(View mapView) {
        Intrinsics.checkParameterIsNotNull(mapView, "mapView");
        this.mapViewRef = new WeakReference<View>(mapView);
    }

    public final void unregister() {
        PreferencesKt.unregisterListener((SharedPreferences.OnSharedPreferenceChangeListener) this);
        this.tileLoader.disable();
        this.downloadProvider.stop();
        this.diskCache.stop();
        this.memoryCache.disable();
    }

    /**
     * Drops the pooled TileKey instances and the database provider's in-memory store; the tile
     * database itself is left untouched, unlike in clear.
     */
    public final void trimCaches() {
        TileKey.Companion.clearPool();
        this.memoryCache.clearStore();
    }

    /**
     * Empties the tile cache: the tiles held in memory and those stored in the tile database.
     */
    public final void clear() {
        trimCaches();
        TileBDDManagerKt.tileBDDManager(AppContextHolder.companion.getAppContextRef().get()).clearAll();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Intrinsics.checkParameterIsNotNull(sharedPreferences, "sharedPreferences");
        Intrinsics.checkParameterIsNotNull(key, "key");
        // Only the offline-mode key matters; the setting is read again through the app context,
        // not from the sharedPreferences argument.
        if (Intrinsics.areEqual((Object) key, (Object) MapPreferences.Companion.getOfflineKey())) {
            Object appContext = AppContextHolder.Companion.getAppContextRef().get();
            if (appContext == null) {
                Intrinsics.throwNpe();
            }
            Intrinsics.checkExpressionValueIsNotNull(appContext, "appContextRef.get()!!");
            this.online = !MapPreferencesKt.mapPreferences((Context) appContext).isOfflineMode();
        }

    }

    /**
     * Lazy accessor fed with DrawableProviderFactory; drawableProvider(Context) goes through its
     * getOrCreate.
     */
    public static final class Companion extends SingleArgLazy<DrawableProvider, Context> {

        private Companion() {
            super(DrawableProviderFactory.INSTANCE);
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
