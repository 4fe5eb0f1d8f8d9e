/*
 * Serves tile drawables from the tile database, either at once through loadStoredTile or
 * asynchronously through requestTileDrawable. An async request launches a coroutine that loads the
 * tile and attaches any drawable found. It then calls onDrawableU and drops its entry in
 * tileCache, with both steps on the main thread. tileCache maps packed keys to in-flight jobs so
 * duplicate requests are skipped. disable cancels those jobs and clears the store's memory cache
 * in the background.
 */
package com.valsara.geotrack.maps.tilecache

import android.content.Context
import com.valsara.geotrack.common.Assertions
import com.valsara.geotrack.maps.bitmaps.ReusableBitmapDrawable
import com.valsara.geotrack.maps.osm.tiledb.TileBDDManagerKt
import com.norrifen.cache.SoftRefValueMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DatabaseTileProvider(
    context: Context,
    private val onDrawableU: (TileKey) -> Unit
) {
    private var enabled = false
    private val tileStore = TileBDDManagerKt.tileBDDManager(context)
    private val tileCache: SoftRefValueMap<Long, Job> = SoftRefValueMap()

    fun enable() {
        enabled = true
    }

    fun disable() {
        if (!enabled) return
        enabled = false
        // Launched without waiting, so disable returns before the memory cache is cleared.
        GlobalScope.launch {
            tileStore.clearMemoryCache()
        }
        tileCache.values().forEach { job ->
            if (job.isActive) job.cancel()
        }
        tileCache.clear()
    }

    fun loadStoredTile(tile: TileKey): ReusableBitmapDrawable? {
        if (!enabled) return null
        // Precondition: the tile must not already hold a persistent or soft drawable.
        Assertions.check(tile.getPersistentDrawable() == null && tile.getSoftDrawable() == null, "The tile hold a drawable")
        val drawable = tileStore.getTileById(tile.getPackedKey())
        if (drawable != null) {
            tile.setDrawable(drawable)
            return drawable
        }
        return null
    }

    fun requestTileDrawable(tile: TileKey) {
        if (!enabled) return
        // A load for this key is still pending.
        if (tileCache[tile.getPackedKey()] != null) return

        val job = GlobalScope.launch {
            try {
                val drawable = tileStore.getTile(tile)
                if (drawable != null) {
                    tile.setDrawable(drawable)
                }
            } finally {
                // Notify and drop the pending entry however the load ended
                withContext(Dispatchers.Main) {
                    // Runs whether or not a drawable was found, so the callback must handle a tile
                    // that has none.
                    onDrawableU(tile)
                    tileCache.remove(tile.getPackedKey())
                }
            }
        }
        tileCache[tile.getPackedKey()] = job
    }

    fun clearStore() {
        // Runs on the caller's thread and ignores the enabled flag.
        tileStore.clearAll()
    }
}
