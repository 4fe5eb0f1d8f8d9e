/*
 * Stores map tile images as blobs in a SQLite table keyed by each tile's packed key, with an
 * in-memory soft-reference cache in front of it. Reads check the memory cache first, then query
 * the row, decode the blob with the tile source's scale and cache the result. Writes replace the
 * row inside a transaction and then update the cache. Database size is bounded by deleting the
 * rows that expire soonest, at construction and at most every five minutes after inserts.
 */
package com.valsara.geotrack.maps.osm.tiledb

import android.content.Context
import android.database.sqlite.SQLiteFullException
import com.valsara.geotrack.maps.bitmaps.ReusableBitmapDrawable
import com.valsara.geotrack.maps.MapPreferencesKt
import com.valsara.geotrack.maps.tilecache.PersistentDrawable
import com.valsara.geotrack.maps.tilecache.TileKey
import com.valsara.geotrack.maps.tiles.TileSources
import com.norrifen.cache.SoftRefValueMap
import com.norrifen.lazy.SingleArgLazy
import com.norrifen.threads.assertMainThread
import java.io.File
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.transaction

class TileBDDManager private constructor(context: Context) {
    private val dbFile = File(context.getDatabasePath("tiles.db").path)
    private val tileDb = (TileDatabase.Companion).getOrCreate(context)

    init {
        assertMainThread()
        // Startup cleanup runs unforced, so it deletes rows only when the file already exceeds 600
        // MiB.
        if (!MapPreferencesKt.mapPreferences(context).isCleanupDisabled()) {
            runCleanupOperation(false)
        }
    }

    fun getDbSize() = dbFile.length()

    private var nextCleanupTime = 0L

    private fun runCleanupOperation(force: Boolean) {
        val dbSize = getDbSize()
        // For example, an unforced run at 700 MiB evicts (700 − 600) MiB / 4096 = 25600 rows,
        // while a forced run at 100 MiB evicts 50 MiB / 4096 = 12800 rows.
        if (force || dbSize > 600 * 1024 * 1024) {
            // Number of rows to evict, counting 4096 bytes per tile row
            val amt = (if (force) dbSize / 2 else dbSize - 600 * 1024 * 1024) / 4096
            if (amt > 0) {
                GlobalScope.launch {
                    tileDb.use {
                        // Deletes the rows with the earliest expiry first, on GlobalScope, so the
                        // caller does not wait for it.
                        delete("tiles", "key in (SELECT key FROM tiles ORDER BY expires ASC LIMIT $amt)")
                    }
                }
            }
        }
    }

    fun getTile(tile: TileKey) : ReusableBitmapDrawable? {
        val cachedVal = tileCache[tile.packedKey]
        if (cachedVal != null) {
            return cachedVal
        }
        var dl = true
        return tileDb.use {
            select("tiles", "tile", "expires", "download")
             .whereArgs("key = {tileId}", "tileId" to tile.packedKey)
                .exec {
                    if (moveToFirst()) {
                        // The stored expiry can only move the key's expiry earlier.
                        tile.setExpiresIfEarlier(getLong(1))
                        // Read from the download column, which insertOrReplaceTile sets to 1 only
                        // for PersistentDrawable images.
                        dl = getInt(2) !=0
                        getBlob(0)
                    }
                    else null
                }
        }?.let { tilebits ->
            val tileSource = TileSources.INSTANCE.forId(tile.depth)
            (TileKey.Companion).decodeDrawable(tilebits, tileSource.metaData.scale, dl)?.also {
                // A tile past its expiry is still returned and cached, but marked stale.
                if (it is PersistentDrawable && System.currentTimeMillis() > tile.expires) {
                    it.markStale()
                }
                // Persistent drawables overwrite any cached entry, while other drawables never
                // replace one that is already there.
                if (it is PersistentDrawable) {
                    tileCache.put(tile.packedKey, it)
                }
                else tileCache.putIfAbsent(tile.packedKey, it)
            }
        }
    }

    suspend fun insertOrReplaceTile(tile: TileKey, tileBytes: ByteArray, tileImage: ReusableBitmapDrawable) {
        var isFull = false
        tileDb.use {
            transaction {
                try {
                    delete("tiles", "key = {tileId}", "tileId" to tile.packedKey)
                    insert(
                        "tiles",
                        "key" to tile.packedKey,
                        "tile" to tileBytes,
                        "expires" to tile.expires,
                        "download" to if (tileImage is PersistentDrawable) 1 else 0
                    )
                } catch (e: SQLiteFullException) {
                    // A full database forces the cleanup below, which halves the rows by size and
                    // skips the five-minute wait.
                    isFull = true
                } catch (t: Throwable) {
                }
            }
        }
        // The cache is updated whether or not the row was written.
        tileCache.put(tile.packedKey, tileImage)

        if (isFull || System.currentTimeMillis() > nextCleanupTime) {
            nextCleanupTime =  System.currentTimeMillis() + 5L*60*1000
            // Between 500 and 600 MiB, an unforced run reaches runCleanupOperation but deletes
            // nothing there.
            if (isFull || getDbSize() > 500 * 1024 * 1024) {
                withContext(Dispatchers.IO) {
                    runCleanupOperation(isFull)
                }
            }
        }
    }

    fun hasTile(tileId: Long): Boolean {
        if (tileCache[tileId] != null) {
            return true
        }
        return tileDb.use {
            select("tiles", "count(*)")
              .whereArgs("key = {tileId}", "tileId" to tileId)
              .exec {
                  moveToFirst()
                  // count(*) always yields a single row, so moveToFirst has a row to read.
                  getInt(0) > 0
              }
        }
    }

    /**
     * Looks only in memory, so it returns null when the soft reference has been cleared, even if
     * the row is stored.
     */
    fun getTileById(tileId: Long) : ReusableBitmapDrawable? {
        return tileCache[tileId]
    }

    fun clearMemoryCache() {
        tileCache.clear()
    }

    fun clearAll() {
        tileCache.clear()
        tileDb.use {
            delete("tiles", null,null)
        }
    }

    companion object : SingleArgLazy<TileBDDManager, Context>(::TileBDDManager) {
        /**
         * Held in the companion, so the cache is shared across instances and survives clearAll
         * only as an empty map.
         */
        private val tileCache : SoftRefValueMap<Long, ReusableBitmapDrawable> = SoftRefValueMap()
    }
}
