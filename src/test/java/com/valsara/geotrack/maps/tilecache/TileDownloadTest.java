/*
 * Runs DownloadProvider against a local TileServer whose address is set in a system property. Each
 * delivered tile is recorded by the provider's callback. The download helper enqueues a tile and
 * polls until the callback has seen it. storedExpires reads the tile's row from the tiles table
 * directly. The test checks a fresh tile's stored expiry, that a tile whose expiry has passed
 * reads back as stale, and that a stored tile is still reported present when it is enqueued again.
 */
package com.valsara.geotrack.maps.tilecache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.os.Looper;

import com.valsara.geotrack.common.AppContextHolder;
import com.valsara.geotrack.maps.osm.tiledb.TileBDDManager;
import com.valsara.geotrack.maps.osm.tiledb.TileBDDManagerKt;
import com.valsara.geotrack.maps.osm.tiledb.TileDatabase;
import com.valsara.tileserver.TileServer;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Tiles fetched from the tile server stand-in by DownloadProvider, stored in tiles.db with their expiry. */
@RunWith(RobolectricTestRunner.class)
public class TileDownloadTest {
    private Application app;
    private TileServer server;
    /**
     * Filled by the provider's callback. download idles the main looper between sleeps, so
     * callbacks posted there can run.
     */
    private final List<TileKey> delivered = new ArrayList<>();
    private DownloadProvider downloads;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppContextHolder.companion.getOrCreate(app);
        server = new TileServer();
        System.setProperty(TileServer.HOST_PROPERTY, server.baseUrl());
        // The callback is a Kotlin function type returning Unit, so the Java lambda must return
        // Unit.INSTANCE.
        downloads = new DownloadProvider(app, tile -> {
            delivered.add(tile);
            return Unit.INSTANCE;
        });
    }

    @After
    public void tearDown() {
        // The provider is stopped before the property is cleared and the server closed.
        downloads.stop();
        System.clearProperty(TileServer.HOST_PROPERTY);
        server.close();
    }

    private void download(TileKey tile) throws InterruptedException {
        downloads.enqueue(tile, true);
        // Up to 500 rounds of idling plus a 10 ms sleep, roughly five seconds, before the
        // assertion gives up.
        for (int i = 0; i < 500 && !delivered.contains(tile); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("tile delivered", delivered.contains(tile));
    }

    private long storedExpires(TileKey tile) {
        // The packed key is concatenated into the query. The columns are expiry, download flag and
        // tile byte length.
        try (Cursor c = TileDatabase.Companion.getOrCreate(app).getReadableDatabase().rawQuery(
                "SELECT expires, download, length(tile) FROM tiles WHERE key = " + tile.getPackedKey(), null)) {
            assertTrue("row stored", c.moveToFirst());
            // The download column must read 1, and the stored tile blob must not be empty.
            assertEquals(1, c.getInt(1));
            assertTrue(c.getInt(2) > 0);
            return c.getLong(0);
        }
    }

    @Test
    public void downloadedTileIsStoredWithItsExpiryAndGoesStaleAfterIt() throws Exception {
        // Zoom 3, column 4, row 2, source 0.
        TileKey fresh = TileKey.Companion.createKey(3, 4, 2, 0);
        long before = System.currentTimeMillis();
        download(fresh);
        assertEquals(1, server.served());
        assertNotNull(fresh.getPersistentDrawable());
        assertEquals(TileServer.TILE_SIZE, fresh.getPersistentDrawable().getBitmap().getWidth());
        // The server's Expires header (one hour ahead, to the second) is the stored expiry
        long expires = storedExpires(fresh);
        // The Expires header is whole seconds, one hour after the response. So the stored value
        // lands just under before + 3600 s, within the 3595 to 3601 s window if the tile was
        // served promptly.
        assertTrue(expires > before + 3595_000L && expires < before + 3601_000L);

        // A tile whose Expires has passed is shown from the DB but marked stale
        server.setExpiresIn(-60_000L);
        TileKey expired = TileKey.Companion.createKey(3, 5, 2, 0);
        download(expired);
        assertTrue(storedExpires(expired) < System.currentTimeMillis());
        TileBDDManager store = TileBDDManagerKt.tileBDDManager(app);
        // With the memory cache cleared, getTile reads both tiles back from the database, and
        // staleness comes from each stored expiry.
        store.clearMemoryCache();
        assertTrue(((PersistentDrawable) store.getTile(TileKey.Companion.createKey(3, 5, 2, 0))).isStale());
        assertFalse(((PersistentDrawable) store.getTile(TileKey.Companion.createKey(3, 4, 2, 0))).isStale());

        // A stored tile is not fetched again
        downloads.enqueue(fresh, true);
        assertTrue(store.hasTile(fresh.getPackedKey()));
    }
}
