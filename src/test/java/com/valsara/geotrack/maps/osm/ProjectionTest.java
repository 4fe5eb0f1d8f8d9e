/*
 * Checks the own map's Web-Mercator projection. First, static values: geoToPixels maps into a unit
 * world square, and metersPerPixel gives the equator's scale. Then, on a MapView laid out at
 * 480×800, points at three zooms and three rotations must round trip through screen and canvas
 * pixels, and the world-coordinate route must agree with the direct one. A second test checks that
 * ACTION_CANCEL ends a touch. Both tests choose Mapnik first, since applyScale and the map depend
 * on the current source.
 */
package com.valsara.geotrack.maps.osm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.valsara.geotrack.common.AppContextHolder;
import com.valsara.geotrack.common.geoid.GeoPoint;
import com.valsara.geotrack.maps.MapSourceManager;
import com.valsara.geotrack.maps.geometry.PointD;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Web-Mercator projection of the own map: known values, and round trips at several zooms and rotations. */
@RunWith(RobolectricTestRunner.class)
public class ProjectionTest {

    @Test
    public void geoPointsRoundTripThroughScreenPixelsAtEveryZoomAndRotation() {
        Application app = RuntimeEnvironment.getApplication();
        AppContextHolder.companion.getOrCreate(app);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("listMapSource", "Mapnik").commit();

        // World square: Greenwich on the equator is its middle, 85.0511° N its top edge
        PointD world = Projection.Companion.geoToPixels(0.0, 0.0, null);
        // World coordinates are normalised to 0..1, so 0°, 0° lands at the middle, 0.5, 0.5.
        assertEquals(0.5, world.getX(), 1e-12);
        assertEquals(0.5, world.getY(), 1e-12);
        assertEquals(0.0, Projection.Companion.geoToPixels(Projection.MAX_LATITUDE, -180.0, null).getY(), 1e-9);
        // 156543 m per pixel at the equator on a 256 px world
        assertEquals(156543.03, Projection.GeoDistance.INSTANCE.metersPerPixel(0.0, 256.0), 0.01);

        MapView map = new MapView(app);
        map.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        // Laid out at 480×800, so the view's centre is at canvas 240, 400.
        map.layout(0, 0, 480, 800);
        GeoPoint center = new GeoPoint(48.8566, 2.3522);
        GeoPoint[] points = {center, new GeoPoint(48.86, 2.34), new GeoPoint(48.85, 2.36)};
        for (double zoom : new double[]{3, 10, 17}) {
            for (float rotation : new float[]{0f, 33f, 270f}) {
                // The rotation is set before zoom and centre, and all nine zoom and rotation pairs
                // run on the same view.
                map.setMapOrientationU(rotation);
                map.setZoomAndCenter(zoom, center);
                Projection projection = map.getProjectionU();
                assertEquals(zoom, projection.getZoomLevel(), 0.0);
                // One world pixel's worth of longitude at this zoom. With 256 px tiles, as on
                // Robolectric's default 160 dpi screen, zoom 10 gives 262144 px, which is about
                // 0.0014°.
                double tolerance = 360.0 / MapSourceManager.INSTANCE.applyScale(zoom);
                // The center stays in the middle of the view whatever the rotation
                PointD screen = new PointD();
                projection.geoToPixels(center, screen);
                projection.toCanvasPixels(screen.getX(), screen.getY(), screen);
                // The centre must stay at 240, 400 to within 1 px, whatever the rotation.
                assertEquals(240.0, screen.getX(), 1.0);
                assertEquals(400.0, screen.getY(), 1.0);
                for (GeoPoint point : points) {
                    // geo -> screen -> canvas (rotated) -> screen -> geo
                    projection.geoToPixels(point, screen);
                    projection.toCanvasPixels(screen.getX(), screen.getY(), screen);
                    // screenToPoint undoes the rotation, and pixelsToGeoPoint then inverts
                    // geoToPixels, so each point must come back within one pixel's worth of
                    // degrees.
                    PointD back = projection.screenToPoint(screen.getX(), screen.getY());
                    GeoPoint geo = projection.pixelsToGeoPoint(back.getX(), back.getY());
                    assertEquals(point.getLatitude(), geo.getLatitude(), tolerance);
                    assertEquals(point.getLongitude(), geo.getLongitude(), tolerance);
                    // world -> screen agrees with geo -> screen
                    PointD viaWorld = new PointD();
                    // projectToPixels takes the unit world coordinates from the static geoToPixels
                    // and must give the same screen pixels as the instance geoToPixels, to within
                    // 1e-6.
                    projection.projectToPixels(Projection.Companion.geoToPixels(point.getLatitude(), point.getLongitude(), null), viaWorld);
                    PointD direct = new PointD();
                    projection.geoToPixels(point, direct);
                    assertEquals(direct.getX(), viaWorld.getX(), 1e-6);
                    assertEquals(direct.getY(), viaWorld.getY(), 1e-6);
                }
            }
        }
    }

    @Test
    public void aCancelledGestureNoLongerCountsAsATouch() {
        Application app = RuntimeEnvironment.getApplication();
        AppContextHolder.companion.getOrCreate(app);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("listMapSource", "Mapnik").commit();
        MapView map = new MapView(app);
        map.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        map.layout(0, 0, 480, 800);
        long down = SystemClock.uptimeMillis();
        // A down at x = 470, 10 px from the right edge of the 480 px view.
        map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 470f, 400f, 0));
        assertTrue(map.isTouching());
        // a parent takes the gesture (a swipe from the right edge): the map gets ACTION_CANCEL, not ACTION_UP
        map.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_CANCEL, 470f, 400f, 0));
        // Only a cancel follows the down, with no ACTION_UP, so the map has to clear its touching
        // state on ACTION_CANCEL itself.
        assertFalse("touching after the cancel", map.isTouching());
    }
}
