/*
 * Downloads map tiles over HTTP in the background and saves them through tileStore. enqueue files
 * each request in one of two LRU queues: memoryCache holds strong references and softCache holds
 * soft ones that the garbage collector may clear. When at most two workers are counted, enqueue
 * launches a coroutine on a two-thread dispatcher. Each worker takes requests through pollTile and
 * fetches them in loadTile until both queues are empty, calling onDrawableU on the main thread for
 * urgent ones. Queue and activeTileIds access goes through lock, and stop and start discard and
 * recreate the dispatcher.
 */
package com.valsara.geotrack.maps.tilecache

import android.content.Context
import android.text.TextUtils
import com.valsara.geotrack.common.AppContextHolder
import com.valsara.geotrack.common.screenSize
import com.valsara.geotrack.maps.R
import com.valsara.geotrack.maps.bitmaps.LruCache
import com.valsara.geotrack.maps.bitmaps.StreamUtils
import com.valsara.geotrack.maps.bitmaps.NetworkChangeReceiverKt
import com.valsara.geotrack.maps.osm.tiledb.TileBDDManagerKt
import com.valsara.geotrack.maps.tiles.TileSources
import com.norrifen.threads.assertMainThread
import java.lang.ref.SoftReference
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TreeSet
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DownloadProvider(context: Context, private val onDrawableU: (TileKey) -> Unit) {
    companion object {
        private val cacheSize: Int
        private val httpDateFormat =
            SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US)

        init {
            // AppContextHolder must already hold a context when the companion first initializes,
            // or the !! throws NullPointerException.
            val appContext = AppContextHolder.appContextRef.get()!!
            val p = appContext.screenSize
            // One slot per 256-pixel column and row, plus two in each direction: a 1080x1920
            // screen gives (4+2)*(7+2) = 54 strongly held requests.
            cacheSize = (p.x / 256 + 2) * (p.y / 256 + 2)
        }
    }

    private val tileStore = TileBDDManagerKt.tileBDDManager(context)
    private val userAgent = "${context.packageName}.V${context.resources.getString(R.string.map_version)}"
    private val lock = ReentrantLock()

    // strongly held requests, backed by softly held ones in softCache
    private val memoryCache: LruCache<Long, TileRequest> =
        object : LruCache<Long, TileRequest>(cacheSize) {
            // Mirrors the request into softCache under the same key, wrapped in a SoftReference.
            override fun onInsert(key: Long, value: TileRequest) {
                softCache.put(key, SoftReference(value))
            }
        }

    private val softCache = LruCache<Long, SoftReference<TileRequest>>()
    /**
     * Packed keys of tiles a worker has taken and not yet finished; enqueue ignores these keys so
     * a tile is not fetched twice at once.
     */
    private val activeTileIds = TreeSet<Long>()
    private var dispatcher = Executors.newFixedThreadPool(2).asCoroutineDispatcher()
    /**
     * Starts true, so start only has an effect after stop.
     */
    private var running = true
    /**
     * Counts launched workers that have not exited; it is only changed while lock is held.
     */
    private val activeDownloads = AtomicInteger(0)
    private val tileDatabase = NetworkChangeReceiverKt.networkChangeReceiver(context)

    /**
     * Serves the newest strongly held request first, then soft entries from the oldest, and
     * returns null when both are empty. Callers already hold lock, which ReentrantLock allows to
     * be taken again.
     */
    private fun pollTile(): TileRequest? {
        return lock.withLock {
            memoryCache.removeMostRecent()?.let {
                activeTileIds.add(it.tile.packedKey)
                return it
            }

            // skip soft entries that were already collected
            var tile: TileRequest?
            do {
                val reference = softCache.removeLeastRecent() ?: return null
                tile = reference.get()
            } while (tile == null)

            activeTileIds.add(tile.tile.packedKey)
            tile
        }
    }

    private suspend fun loadTile(tile: TileKey) {
        // The request has already left the queue, so a tile skipped while offline stays unfetched
        // until it is enqueued again.
        if (!tileDatabase.isConnected) {
            return
        }

        val url = TileSources.INSTANCE.forId(tile.depth).tileUrl(tile.zoom, tile.column, tile.row)

        var connection: HttpURLConnection? = null
        try {
            val con = URL(url).openConnection() as HttpURLConnection
            connection = con

            con.useCaches = true

            con.setRequestProperty("User-Agent", userAgent)

            con.connect()

            // Any other status, such as 304 or 404, drops the tile with nothing stored.
            if (con.responseCode != HttpURLConnection.HTTP_OK) {
                return
            }

            val date = con.getHeaderField("Expires").let {
                if (!TextUtils.isEmpty(it)) {
                    try {
                        // SimpleDateFormat is not thread-safe, and this instance is shared by both
                        // pool threads and every provider.
                        synchronized(httpDateFormat) { httpDateFormat.parse(it) }
                    } catch (ignored: Exception) {
                        // A missing or unparsable Expires header gives now plus 604,800,000 ms,
                        // which is seven days.
                        Date(System.currentTimeMillis() + 7L * 24 * 60 * 60 * 1000)
                    }
                } else {
                    Date(System.currentTimeMillis() + 7L * 24 * 60 * 60 * 1000)
                }
            }

            val maxDeviceSize = TileSources.INSTANCE.forId(tile.depth).metaData.scale

            con.inputStream.use { stream ->
                val response = StreamUtils.instance.readBytes(stream)

                val drawable = (TileKey.Companion).decodeDrawable(response, maxDeviceSize, true)
                    ?: return

                // Only the first successful download for a TileKey is attached and persisted.
                if (tile.persistentDrawable == null) {
                    tile.setPersistentDrawable(drawable as PersistentDrawable)
                    tile.setExpires(date.time)
                    tileStore.insertOrReplaceTile(tile, response, drawable)
                }
            }
        } catch (ignore: Exception) {
        } finally {
            // Runs on every path, including the early returns and swallowed exceptions.
            connection?.disconnect()
        }
    }

    fun start() {
        if (running) {
            return
        }

        // A closed dispatcher cannot be reused, and workers on the old one may never have
        // decremented the count, so it is reset.
        dispatcher = Executors.newFixedThreadPool(2).asCoroutineDispatcher()
        running = true
        activeDownloads.set(0)
    }

    fun enqueue(tile: TileKey, alwaysCache: Boolean) {
        assertMainThread()

        if (!running) {
            return
        }

        val key = tile.packedKey

        lock.withLock {
            // A worker already holds this tile.
            if (key in activeTileIds) {
                return
            }

            if (memoryCache.containsKey(key)) {
                // A repeat request with alwaysCache promotes the tile: it is touched in
                // memoryCache or moved from softCache into it.
                if (alwaysCache) {
                    memoryCache.touch(key)
                }
                return
            }

            if (softCache.containsKey(key)) {
                if (alwaysCache) {
                    softCache.remove(key)
                    memoryCache.put(key, TileRequest(tile, true))
                }
                return
            }

            val request = TileRequest(tile, alwaysCache)

            if (alwaysCache) {
                memoryCache.put(key, request)
            } else {
                softCache.put(key, SoftReference(request))
            }

            // The count has passed two, so the request only waits in the queue and a running
            // worker will reach it.
            if (activeDownloads.get() > 2) {
                return
            }

            activeDownloads.incrementAndGet()
        }

        GlobalScope.launch(dispatcher) {
            var request = lock.withLock {
                // Another worker may already have taken the queued request; this one then gives
                // back its count and exits.
                pollTile() ?: run {
                    activeDownloads.decrementAndGet()
                    return@launch
                }
            }

            loadTile(request.tile)

            while (true) {
                lock.withLock {
                    // Cleared whether or not loadTile stored anything, so the same key can be
                    // enqueued and tried again.
                    activeTileIds.remove(request.tile.packedKey)
                }

                if (request.isUrgent) {
                    withContext(Dispatchers.Main) {
                        onDrawableU(request.tile)
                    }
                }

                request = lock.withLock {
                    // The decrement happens under the same lock as the empty poll, so an enqueue
                    // right afterwards sees the lower count and launches a worker instead of
                    // leaving its request waiting.
                    pollTile().also { if (it == null) activeDownloads.decrementAndGet() }
                } ?: break

                loadTile(request.tile)
            }
        }
    }

    fun stop() {
        if (!running) {
            return
        }

        dispatcher.close()
        running = false

        // Queued requests are dropped, and keys of tiles still in flight are forgotten.
        lock.withLock {
            memoryCache.clear()
            softCache.clear()
            activeTileIds.clear()
        }
    }
}
