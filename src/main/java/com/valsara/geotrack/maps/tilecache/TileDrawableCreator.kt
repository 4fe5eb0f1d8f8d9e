/*
 * Produces drawables for map tiles by cutting the matching quarter out of the parent tile one zoom
 * level up and scaling it two times. getDrawable works synchronously: it returns a drawable
 * already on the tile, or crops one from a parent already held on the parent key or found by id in
 * the tile store. buildDrawableU does the crop in a coroutine that may also load the parent
 * through tileStore.getTile, then reports back on the main thread. start must be called before
 * either method does anything, and stop cancels active jobs and empties pendingJobs.
 */
package com.valsara.geotrack.maps.tilecache

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import com.valsara.geotrack.common.AppContextHolder
import com.valsara.geotrack.maps.MapSourceManager
import com.valsara.geotrack.maps.bitmaps.ReusableBitmapDrawable
import com.valsara.geotrack.maps.osm.tiledb.TileBDDManagerKt
import java.util.TreeMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * We can return the result synchronously from a bitmap reference in this class, but generally we'll be creating bitmaps asynchronously
 * */
class TileDrawableCreator(
    context: Context,
    private val onDrawableU: (tile: TileKey) -> Unit,
) {
    private val tileStore = TileBDDManagerKt.tileBDDManager(context)
    /**
     * One job per tile.packedKey; an entry leaves the map when its job's main-thread block runs,
     * or when stop clears it.
     */
    private val pendingJobs = TreeMap<Long, Job>()
    private var running = false

    companion object {
        /**
         * A half-width quadrant comes back at the parent's full width, e.g. a 256-pixel parent
         * gives a 128-pixel crop scaled to 256.
         */
        private val scaleMatrix = Matrix()
        init {
            scaleMatrix.setScale(2f, 2f)
        }
    }

    private fun cropQuadrant(
        tile: TileKey,
        drawable: ReusableBitmapDrawable
    ): Bitmap? {
        val originalBitmap: Bitmap = drawable.bitmap
        var quadSize = originalBitmap.width/2
        // Column and row parity pick the quadrant: column 5, row 2 with a 256-wide parent gives
        // cropX 128, cropY 0, the top-right quarter.
        val cropX = quadSize * (tile.column%2)
        val cropY = quadSize * (tile.row%2)
        try {
            // Create a new bitmap and scale it
            val orig = Bitmap.createBitmap(originalBitmap, cropX, cropY, quadSize, quadSize, scaleMatrix, true)
            // The copy makes the bitmap mutable; if it returns null or throws, the immutable crop
            // is kept, and it is recycled only when a separate copy replaced it.
            var scaledBmp = try {
                orig.copy(orig.config, true) ?: orig
            } catch (e : Exception) {
                orig
            }
            if (orig != scaledBmp) {
                orig.recycle()
            }
            return scaledBmp
        } catch (oome: OutOfMemoryError) {
            // Running out of memory leaves the tile without a drawable instead of failing the
            // caller.
            return null
        }
    }

    private fun attachDrawable(tile: TileKey, b: Bitmap) {
        // Throws if no application context has been stored in AppContextHolder.
        val appContext = AppContextHolder.appContextRef.get()!!
        var actualBitmap = if (!b.isMutable) {
            var mut = try {
                b.copy(b.config, true) ?: b
            } catch (e : Exception) {
                b
            }
            if (b != mut) {
                b.recycle()
            }
            mut
        } else {
            b
        }
        
        tile.softDrawable = ReusableBitmapDrawable(appContext, actualBitmap)
    }

    private fun parentTile(t: TileKey): TileKey? {
        // If clamping returns the same zoom, there is no lower level to crop from.
        val parentZoom = MapSourceManager.INSTANCE.clampZoomLevel(t.zoom - 1)
        if (parentZoom == t.zoom) {
            return null // Avoid infinite recursion
        }
        // Halving picks the parent cell: column 5, row 2 maps to parent column 2, row 1.
        return (TileKey.Companion).createKey(
            parentZoom,
            t.column shr 1,
            t.row shr 1,
            t.depth
        )
    }

    private fun findLocalBitmap(tile: TileKey): ReusableBitmapDrawable? {
        // Checks the tile's persistent drawable, then its soft drawable, then the store by
        // packedKey, attaching a store hit to the tile.
        return (tile.persistentDrawable as ReusableBitmapDrawable?) ?: tile.softDrawable ?: tileStore.getTileById(tile.packedKey)?.apply {
            tile.setDrawable(this)
        }
    }

    private fun findOrLoadBitmap(tile: TileKey): ReusableBitmapDrawable? {
        // Only this path falls back to tileStore.getTile, so getDrawable never reaches it.
        return findLocalBitmap(tile) ?: tileStore.getTile(tile)?.apply {
            tile.setDrawable(this)
        }
    }

    private fun cropFromCachedParent(tile: TileKey): Bitmap? {
        var p = parentTile(tile) ?: return null
        var parentDrawable = findLocalBitmap(p) ?: return null
        return cropQuadrant(tile, parentDrawable)
    }

    private fun cropFromParent(tile: TileKey): Bitmap? {
        val parent = parentTile(tile) ?: return null
        val parentDrawable = findOrLoadBitmap(parent) ?: return null
        return cropQuadrant(tile, parentDrawable)
    }

    /**
     * Returns the tile's drawable, cropping it from an already available parent tile if possible
     * */
    fun getDrawable(tile: TileKey): ReusableBitmapDrawable?  {
        if(!running) {
            return null
        }
        ((tile.persistentDrawable as ReusableBitmapDrawable?) ?: tile.softDrawable)?.let { return it }
        // Stays null when no parent is held locally or the crop fails.
        cropFromCachedParent(tile)?.apply {
            attachDrawable(tile, this)
        }
        return tile.softDrawable
    }

    fun start() {
        running = true
    }

    fun stop() {
        if (!running) {
            return
        }
        running = false
        for(job in pendingJobs.values) {
            if (job.isActive) {
                job.cancel()
            }
        }
        pendingJobs.clear()
    }

    /**
     * Crops the tile from its parent in the background and notifies onDrawableU on the main thread
     * */
    fun buildDrawableU(tile: TileKey) {
        if(!running) {
            return
        }
        // Keyed by tile.packedKey, so each tile has at most one job queued at a time.
        if (pendingJobs.containsKey(tile.packedKey)) {
            return
        }

        pendingJobs[tile.packedKey] = GlobalScope.launch {
            var loaded = false
            try {
                if(!tile.hasDrawable()) {
                    cropFromParent(tile)?.also { bitmap ->
                        if (!tile.hasDrawable()) {
                            attachDrawable(tile, bitmap)
                            loaded = true
                        }
                    }
                }
            } finally {
                // Post back to the main thread
                withContext(Dispatchers.Main) {
                    if (loaded && tile.softDrawable != null) {
                        // Notify only when a drawable was attached by this job
                        onDrawableU(tile)
                    }

                    // Removing the key lets buildDrawableU queue this tile again.
                    pendingJobs.remove(tile.packedKey)
                }
            }
        }
    }
}
