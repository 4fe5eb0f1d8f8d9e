/*
 * Preloads the map tiles that surround a requested tile so they are ready before they are needed.
 * While the loader is enabled, preloadTile launches one coroutine per packed tile key. That
 * coroutine checks the tile store for the eight same-zoom neighbours, the parent tile and the four
 * child tiles, and hands any absent tile to the download provider on the main thread. pendingJobs
 * records running preloads so the same tile is not preloaded twice at once. disable cancels what
 * is still running and empties the map.
 */
package com.valsara.geotrack.maps.tilecache

import android.content.Context
import com.valsara.geotrack.maps.MapSourceManager
import com.valsara.geotrack.maps.bitmaps.MathUtils
import com.valsara.geotrack.maps.osm.tiledb.TileBDDManagerKt
import java.util.TreeMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AdvanceLoader(
    context: Context,
    private val downloadProvider: DownloadProvider
) {
    private var enabled = false
    private val tileStore = TileBDDManagerKt.tileBDDManager(context)
    /**
     * Keyed by packed tile key; an entry exists from launch until its preload finishes and removes
     * itself on Dispatchers.Main.
     */
    private val pendingJobs = TreeMap<Long, Job>()

    fun enable() {
        enabled = true
    }

    fun disable() {
        if (!enabled) return
        enabled = false
        pendingJobs.values.forEach { job ->
            if (job.isActive) job.cancel()
        }
        pendingJobs.clear()
    }

    fun preloadTile(tile: TileKey) {
        if (!enabled) return
        val packed = tile.getPackedKey()
        // A preload for this exact tile is already in flight, so the request is ignored.
        if (pendingJobs.containsKey(packed)) return
        val job = GlobalScope.launch {
            try {
                preloadAroundTile(tile)
                preloadParentTile(tile)
                preloadChildTiles(tile)
            } finally {
                // The entry is dropped however the preload ended
                withContext(Dispatchers.Main) {
                    pendingJobs.remove(packed)
                }
            }
        }
        // Registered after launch; the coroutine's own removal is dispatched to the main thread.
        pendingJobs[packed] = job
    }

    private suspend fun fetchTileIfMissing(zoom: Int, column: Int, row: Int, depth: Int) {
        // The store is queried by the packed form of the four components.
        val key = (TileKey.Companion).packKey(zoom.toLong(), column.toLong(), row.toLong(), depth.toLong())
        if (tileStore.hasTile(key)) return
        withContext(Dispatchers.Main) {
            // Enqueuing happens on the main thread, with the key rebuilt into a TileKey.
            downloadProvider.enqueue((TileKey.Companion).fromPackedKey(key), false)
        }
    }

    // The eight neighbours at the same zoom, clamped to the tile grid
    private suspend fun preloadAroundTile(tile: TileKey) {
        val zoom = tile.zoom
        val column = tile.column
        val row = tile.row
        val depth = tile.depth
        // Highest column/row index at this zoom, e.g. zoom 3 gives 7. At a grid edge, clamping
        // makes several offsets land on the same tile, so that tile is checked more than once.
        val maxIndex = (1 shl zoom) - 1
        for (dx in -1..1) {
            val x = MathUtils.clamp(column + dx, 0, maxIndex)
            for (dy in -1..1) {
                if (dx == 0 && dy == 0) continue
                val y = MathUtils.clamp(row + dy, 0, maxIndex)
                fetchTileIfMissing(zoom, x, y, depth)
            }
        }
    }

    private suspend fun preloadParentTile(tile: TileKey) {
        val parentZoom = MapSourceManager.INSTANCE.clampZoomLevel(tile.zoom - 1)
        // An unchanged clamped zoom means there is no lower level, so no parent exists.
        if (parentZoom == tile.zoom) return
        // Halving both indices finds the parent, e.g. column 5, row 6 maps to column 2, row 3.
        fetchTileIfMissing(parentZoom, tile.column shr 1, tile.row shr 1, tile.depth)
    }

    // The four tiles covering this one at the next zoom level
    private suspend fun preloadChildTiles(tile: TileKey) {
        val childZoom = MapSourceManager.INSTANCE.clampZoomLevel(tile.zoom + 1)
        if (childZoom == tile.zoom) return
        // Children start at double the indices, e.g. column 3, row 2 yields columns 6–7 and rows
        // 4–5.
        val baseX = tile.column * 2
        val baseY = tile.row * 2
        for (dx in 0..1) {
            for (dy in 0..1) {
                fetchTileIfMissing(childZoom, baseX + dx, baseY + dy, tile.depth)
            }
        }
    }
}
