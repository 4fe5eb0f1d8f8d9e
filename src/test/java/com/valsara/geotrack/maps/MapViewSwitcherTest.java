/*
 * Builds the map tab in a host activity under Robolectric with native graphics, and records two
 * trips through TripRecorder. It checks the own map by drawing its container into bitmaps and
 * reading pixels at the positions the map's projection gives. Tiles are fetched from a local
 * TileServer named in a system property. The test polls with short sleeps and looper idles until
 * the tiles are drawn and stored in the tile database. Its steps run in order on one map (tiles,
 * zoom, pan, rotation, scroll to the origin, then the source change), and each step starts from
 * the state the one before left. MapTab and HostActivity are public static so that
 * MapSwitchBackTest can reuse them.
 */
package com.valsara.geotrack.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.valsara.geotrack.common.AppContextHolder;
import com.valsara.geotrack.common.geoid.GeoLocation;
import com.valsara.geotrack.common.geoid.GeoPoint;
import com.valsara.geotrack.maps.geometry.PointD;
import com.valsara.geotrack.maps.google.GoogleMapTouchDetector;
import com.valsara.geotrack.maps.osm.MapView;
import com.valsara.geotrack.maps.osm.Projection;
import com.valsara.geotrack.maps.osm.tiledb.TileBDDManager;
import com.valsara.geotrack.maps.osm.tiledb.TileBDDManagerKt;
import com.valsara.geotrack.maps.tilecache.TileKey;
import com.valsara.geotrack.maps.widgets.AnimatedMapView;
import com.valsara.geotrack.trip.bdd.TripBddManager;
import com.valsara.geotrack.trip.bdd.TripBddManagerKt;
import com.valsara.geotrack.trip.beans.TripRecord;
import com.valsara.geotrack.trip.recorder.TripRecorder;
import com.valsara.tileserver.TileServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The map tab's MapViewSwitcher with two recorded, selected trips: the own map draws fetched and
 * cached tiles and the trips' tracks where its projection puts them, follows zoom and pan, and a
 * source change swaps to the Google path with one line per trip part and the start / end markers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapViewSwitcherTest {
    /** The tile stand-in's background 0xF2EFE9 as the tiles are decoded (RGB 565). */
    private static final int TILE_BACKGROUND = 0xFFF7EFEF;

    /** The map part alone, as MapFragment builds it: the views of its layout and the switcher as it creates them. */
    public static class MapTab extends Fragment {
        /**
         * These four are set in onCreateView. Tests read them only after commitNow has created the
         * fragment's view.
         */
        MapViewSwitcher switcher;
        FrameLayout osmContainer;
        GoogleMapTouchDetector googleContainer;
        ImageView zoomIn;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The order of addView below is the drawing order: the Google container at the bottom,
            // the own map's container over it, then the animator and the buttons on top.
            FrameLayout root = new FrameLayout(inflater.getContext());
            googleContainer = new GoogleMapTouchDetector(root.getContext());
            googleContainer.setId(View.generateViewId());
            osmContainer = new FrameLayout(root.getContext());
            // The attribute set names four view ids for the animator. Three of them become its
            // children in the loop below, and app_bar is the view in HostActivity's frame.
            AnimatedMapView animator = new AnimatedMapView(root.getContext(), Robolectric.buildAttributeSet()
                    .addAttribute(R.attr.app_bar_id, "@id/app_bar").addAttribute(R.attr.buttonAction_id, "@id/buttonAction")
                    .addAttribute(R.attr.adLayout_id, "@id/adLayout").addAttribute(R.attr.mapStatus_id, "@id/mapStatus").build());
            // Each of these ids gets a plain empty View, so the animator has a child for every id
            // its attributes name except app_bar.
            for (int id : new int[]{R.id.buttonAction, R.id.adLayout, R.id.mapStatus}) {
                View slid = new View(root.getContext());
                slid.setId(id);
                animator.addView(slid);
            }
            ImageView myPosition = new ImageView(root.getContext());
            zoomIn = new ImageView(root.getContext());
            ImageView zoomOut = new ImageView(root.getContext());
            for (View view : new View[]{googleContainer, osmContainer, animator, myPosition, zoomIn, zoomOut}) root.addView(view);
            // ViewModelProviders.of(this) scopes the model to this fragment, so it lives as long
            // as the tab does.
            MapViewModel mapModel = ViewModelProviders.of(this).get(MapViewModel.class);
            // The switcher is built last, once every view it is handed exists and is attached to
            // root.
            switcher = new MapViewSwitcher(root, this, mapModel, animator, googleContainer, osmContainer, myPosition, zoomIn, zoomOut);
            return root;
        }
    }

    public static class HostActivity extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // AppCompat widgets need an AppCompat theme, and it has to be set before
            // super.onCreate.
            setTheme(R.style.Theme_AppCompat_Light);
            super.onCreate(savedInstanceState);
            // the main activity's frame: an app bar over the tab, in a CoordinatorLayout
            CoordinatorLayout frame = new CoordinatorLayout(this);
            View appBar = new View(this);
            appBar.setId(R.id.app_bar);
            // The content below is 480×800, which gives the map a laid-out size. Pixel reads and
            // createBitmap in draw need that, because createBitmap rejects a zero width or height.
            frame.addView(appBar, new ViewGroup.LayoutParams(480, 1));
            FrameLayout content = new FrameLayout(this);
            // android.R.id.custom is the container the tests' fragment transactions add MapTab
            // into.
            content.setId(android.R.id.custom);
            frame.addView(content, new ViewGroup.LayoutParams(480, 800));
            setContentView(frame);
        }
    }

    /**
     * Advances the main looper by one second and runs everything posted within that time.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** One segment of three fixes, recorded as the recording service does, then selected. */
    private static TripRecord recordSelectedTrip(TripBddManager trips, double lat, double lon, long t0) throws Exception {
        TripRecorder recorder = new TripRecorder(true, false);
        recorder.startTripLocal();
        long tripId = recorder.getTripId();
        recorder.markStationary();
        // Three fixes 0.001° apart in both latitude and longitude, taken 20 s apart. The middle
        // fix is (lat + 0.001, lon + 0.001), so the first trip's is 47.001, 8.001, which matches
        // the test's middles.
        for (int i = 0; i < 3; i++) recorder.addLocation(new GeoLocation(lat + 0.001 * i, lon + 0.001 * i, t0 + 20_000L * i, 400));
        recorder.endTripLocal();
        // Read back from the database after endTripLocal, then marked pending and written back
        // with updateTrip.
        TripRecord record = trips.getTrip(tripId);
        record.setPending(true);
        trips.updateTrip(record);
        return record;
    }

    private static PointD screen(MapView map, GeoPoint point) {
        // Two steps: geoToPixels gives unrotated screen pixels, and toCanvasPixels applies the
        // map's rotation. Both write into the same PointD.
        Projection projection = map.getProjectionU();
        PointD screen = new PointD();
        projection.geoToPixels(point, screen);
        projection.toCanvasPixels(screen.getX(), screen.getY(), screen);
        return screen;
    }

    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static int count(Bitmap bitmap, int color) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int n = 0;
        // Counts exact ARGB matches only. With color 0, this counts fully transparent, undrawn
        // pixels.
        for (int pixel : pixels) if (pixel == color) n++;
        return n;
    }

    /** The middle fix of each trip is drawn in its line's colour where the projection puts it. */
    private static List<PointD> assertTracksDrawn(MapTab tab, MapView map, TripRecord[] records, GeoPoint[] middles) {
        Bitmap bitmap = draw(tab.osmContainer);
        List<PointD> positions = new ArrayList<>();
        for (int i = 0; i < records.length; i++) {
            PointD at = screen(map, middles[i]);
            // The colour of part 0 of the trip's path, which holds the trip's single segment.
            int color = tab.switcher.getMapModel().getTripMap(records[i].getTimestamp()).getPart(0).getColor();
            // Colours are compared as hex strings so a failure shows both readably. The point is
            // rounded to the nearest pixel.
            assertEquals(Integer.toHexString(color), Integer.toHexString(bitmap.getPixel((int) Math.round(at.getX()), (int) Math.round(at.getY()))));
            positions.add(at);
        }
        return positions;
    }

    @Test
    public void selectedTripsShowOnTheOwnMapWithCachedTilesAndSwitchToTheGoogleMap() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContextHolder.companion.getOrCreate(app);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("listMapSource", "Mapnik").commit();
        try (TileServer server = new TileServer()) {
            System.setProperty(TileServer.HOST_PROPERTY, server.baseUrl());
            TripBddManager trips = TripBddManagerKt.getTripBddManager(app);
            // The second trip starts 100 s later, after the first one's last fix at t0 + 40 s. It
            // also sits 0.004° further east, so its middle fix is 47.001, 8.005.
            long t0 = System.currentTimeMillis();
            TripRecord[] records = {recordSelectedTrip(trips, 47.0, 8.0, t0), recordSelectedTrip(trips, 47.0, 8.004, t0 + 100_000L)};
            GeoPoint[] middles = {new GeoPoint(47.001, 8.001), new GeoPoint(47.001, 8.005)};

            HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
            MapTab tab = new MapTab();
            activity.getSupportFragmentManager().beginTransaction().add(android.R.id.custom, tab).commitNow();
            // The switcher is activated and idled before showRecords, then idled again so the
            // tracks are loaded before any drawing.
            tab.switcher.setActive(true);
            idle();
            tab.switcher.showRecords(records);
            idle();
            MapView map = (MapView) tab.osmContainer.getChildAt(0);
            assertTrue(map.getWidth() > 0);

            // The tiles under the tracks, as the tile overlay keys them
            int z = (int) map.getZoomLevelU();
            int source = MapSourceManager.INSTANCE.getCurrentTileSource().getSourceId();
            List<TileKey> tiles = new ArrayList<>();
            for (GeoPoint middle : middles) {
                PointD world = Projection.Companion.geoToPixels(middle.getLatitude(), middle.getLongitude(), null);
                tiles.add(TileKey.Companion.createKey(z, (int) (world.getX() * (1 << z)), (int) (world.getY() * (1 << z)), source));
            }
            TileBDDManager store = TileBDDManagerKt.tileBDDManager(app);
            // First frame: placeholders while the tiles are fetched from the stand-in; then they are drawn and kept in tiles.db
            Bitmap frame = draw(tab.osmContainer);
            // Tiles are fetched asynchronously, so the first frame can hold no tile pixels yet.
            assertEquals(0, count(frame, TILE_BACKGROUND));
            // Up to 300 rounds of a 20 ms sleep plus one second of looper time. The loop stops
            // once over half the frame is tile background and both tiles under the tracks are
            // stored.
            for (int i = 0; i < 300 && !(count(frame, TILE_BACKGROUND) > frame.getWidth() * frame.getHeight() / 2
                    && store.hasTile(tiles.get(0).getPackedKey()) && store.hasTile(tiles.get(1).getPackedKey())); i++) {
                Thread.sleep(20);
                idle();
                frame = draw(tab.osmContainer);
            }
            assertTrue(count(frame, TILE_BACKGROUND) > frame.getWidth() * frame.getHeight() / 2);
            // With the memory cache cleared, the hasTile checks below have to be answered from the
            // database.
            store.clearMemoryCache();
            for (TileKey tile : tiles) assertTrue(store.hasTile(tile.getPackedKey()));
            List<PointD> before = assertTracksDrawn(tab, map, records, middles);

            // Zoom in by the button: one level, about the view centre
            double zoom = map.getZoomLevelU();
            tab.zoomIn.performClick();
            idle();
            // The zoom-in button raises the zoom level by exactly one.
            assertEquals(zoom + 1, map.getZoomLevelU(), 1e-9);
            List<PointD> zoomed = assertTracksDrawn(tab, map, records, middles);
            for (int i = 0; i < 2; i++) {
                // One level in doubles every distance from the view centre. For example, x = 300
                // on a 480 px view becomes 240 + 2·60 = 360. The tolerance is 2 px.
                assertEquals(map.getWidth() / 2.0 + 2 * (before.get(i).getX() - map.getWidth() / 2.0), zoomed.get(i).getX(), 2.0);
                assertEquals(map.getHeight() / 2.0 + 2 * (before.get(i).getY() - map.getHeight() / 2.0), zoomed.get(i).getY(), 2.0);
            }

            // Pan: the tracks move against the scroll
            map.scrollBy(40, -30);
            List<PointD> panned = assertTracksDrawn(tab, map, records, middles);
            for (int i = 0; i < 2; i++) {
                // scrollBy(40, -30) shifts the content 40 px left and 30 px down, exactly, so the
                // tolerance is 1e-6.
                assertEquals(zoomed.get(i).getX() - 40, panned.get(i).getX(), 1e-6);
                assertEquals(zoomed.get(i).getY() + 30, panned.get(i).getY(), 1e-6);
            }

            // Turned 45° with the first trip's first fix low on the canvas: its track runs nearly level to the
            // right edge, while the segment's unturned bounds lie right of the view
            int color = tab.switcher.getMapModel().getTripMap(records[0].getTimestamp()).getPart(0).getColor();
            map.setMapOrientationU(45f);
            Projection turned = map.getProjectionU();
            // screenToPoint turns the canvas spot 100 px from the right and 40 px from the bottom
            // into unrotated screen pixels. That matches the space geoToPixels gives the first fix
            // in below.
            PointD target = turned.screenToPoint(map.getWidth() - 100, map.getHeight() - 40);
            PointD first = new PointD();
            turned.geoToPixels(new GeoPoint(47.0, 8.0), first);
            // Scrolling by the difference puts the first fix on that spot, to within the half
            // pixel lost by rounding.
            map.scrollBy((int) Math.round(first.getX() - target.getX()), (int) Math.round(first.getY() - target.getY()));
            assertTrue("track drawn on the turned map", count(draw(tab.osmContainer), color) > 0);

            // Turned at the map's top-left corner: tile column and row -1 (wrapped round) fill the canvas' corners
            map.scrollTo(0, 0);
            frame = draw(tab.osmContainer);
            // The loop waits until no pixel is fully transparent, meaning the corners the rotation
            // uncovers at the origin have all been filled by tiles.
            for (int i = 0; i < 300 && count(frame, 0) > 0; i++) {
                Thread.sleep(20);
                idle();
                frame = draw(tab.osmContainer);
            }
            assertEquals("blank pixels", 0, count(frame, 0));

            // Choosing Google in the preferences swaps the map at once
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("listMapSource", "Google").commit();
            // Only one second of looper time runs after the commit, so the swap has to be made in
            // that time.
            idle();
            GoogleMap google = tab.googleContainer.map;
            int parts = 0;
            for (TripRecord record : records) parts += tab.switcher.getMapModel().getTripMap(record.getTimestamp()).getPartCount();
            // Each trip has a single segment and so one part, which makes two parts and, on the
            // Google map, two polylines.
            assertEquals(2, parts);
            assertEquals(parts, google.getPolylines().size());
            List<String> visible = new ArrayList<>();
            for (Marker marker : google.getMarkers()) {
                // Only visible markers count, at three decimals. They are the start (first fix)
                // and end (third fix) of each trip: 47.000,8.000 to 47.002,8.002, then
                // 47.000,8.004 to 47.002,8.006.
                if (marker.isVisible()) visible.add(String.format("%.3f,%.3f", marker.getPosition().latitude, marker.getPosition().longitude));
            }
            assertEquals(List.of("47.000,8.000", "47.002,8.002", "47.000,8.004", "47.002,8.006"), visible);
        } finally {
            // Cleared even on failure, so the host does not carry over to other tests.
            System.clearProperty(TileServer.HOST_PROPERTY);
        }
    }
}
