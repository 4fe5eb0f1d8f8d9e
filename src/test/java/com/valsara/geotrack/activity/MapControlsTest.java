/*
 * Checks the map tab's overlays and buttons over a Google map in a Robolectric MainActivity. The
 * app bar and recording buttons slide away and come back; fixes fed through the shadow
 * LocationManager update the position text and, in follow mode, the camera; the zoom buttons
 * change the camera and the scale bar label; and a rotation-vector event turns the map and the
 * compass. The helpers share main and a rising fix time through fields, and each advances the main
 * looper's clock so that timed steps such as hiding run while the test waits. Finally, stopping
 * the activity must release the location connection and resuming must take it again.
 */
package com.valsara.geotrack.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.valsara.geotrack.R;
import com.valsara.geotrack.activity.widget.GroundDistance;
import com.valsara.geotrack.application.AppApplication;
import com.valsara.geotrack.common.AppContextHolder;
import com.valsara.geotrack.maps.MapPreferences;
import com.valsara.geotrack.maps.MapPreferencesKt;
import com.valsara.geotrack.maps.google.GoogleMapTouchDetector;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * The map tab's controls over the Google map: bars that slide away and come back, my position,
 * zoom and follow buttons, the ground scale bar and the compass.
 */
@RunWith(RobolectricTestRunner.class)
public class MapControlsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    /**
     * Base for fix timestamps; each fix() adds 20 s, so every fix is later than the one before.
     */
    private long time = System.currentTimeMillis();

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void fix(double latitude) {
        // Advances the main clock 5 s before each fix, and 10 ms after it so the work the fix
        // posts runs.
        idle(5000);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(8.0);
        location.setAccuracy(5f);
        location.setTime(time += 20_000);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle(10);
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        idle(10);
    }

    /** The label the scale bar draws. */
    private String scale() {
        GroundDistance bar = main.findViewById(R.id.groundDistance);
        // Draws the bar into a bitmap of its own size; the shadow canvas records drawn text, and
        // the first text event is the label.
        Canvas canvas = new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888));
        bar.draw(canvas);
        return shadowOf(canvas).getDrawnTextEvent(0).text;
    }

    /** Where the app bar's top and the recording buttons' left edge are. */
    private String bars() {
        // Both positions go into one string, so the shown and hidden layouts compare in a single
        // assertion.
        return main.findViewById(R.id.app_bar).getTop() + " " + main.findViewById(R.id.buttonAction).getLeft();
    }

    private void tapMap() {
        View map = main.findViewById(R.id.mapGoogle);
        long down = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap rather than a drag or a long
        // press.
        map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
        idle(50);
        map.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, 100, 0));
    }

    @Test
    public void controlsHideComeBackAndMoveTheMapAndTheCompassFollowsTheHeading() {
        AppContextHolder.companion.getOrCreate(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // A rotation-vector sensor is added for the compass; its events are sent by hand further
        // down.
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(rotation);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MapPreferences preferences = MapPreferencesKt.mapPreferences(app);
        // Zoom 15 is the starting point: two zoom-ins reach 17 and one zoom-out returns to 16.
        preferences.setMapZoom(15f);
        // the map turns with the compass in follow mode
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("GPSMode", true).commit();

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        idle(100);
        // a first frame shows where the bars lie; after 3 s they slide away
        main.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
        String shown = bars();
        int barHeight = main.findViewById(R.id.app_bar).getHeight();
        int buttonsWidth = main.findViewById(R.id.buttonAction).getWidth();
        int buttonsLeft = main.findViewById(R.id.buttonAction).getLeft();
        // 3.7 s covers the 3 s wait plus the slide; hidden means the app bar's top sits its full
        // height above the top (a height of 56 gives −56), and the buttons have moved right by
        // their own width.
        idle(3700);
        String hidden = -barHeight + " " + (buttonsLeft + buttonsWidth);
        assertEquals(hidden, bars());
        // back brings them back, and so does a tap on the map
        main.onBackPressed();
        idle(700);
        assertEquals(shown, bars());
        // With the bars hidden, back only brings them back; it must not finish the activity.
        assertFalse(main.isFinishing());
        idle(3700);
        assertEquals(hidden, bars());
        tapMap();
        idle(700);
        assertEquals(shown, bars());

        // my position, zoom and the scale bar
        GoogleMap map = ((GoogleMapTouchDetector) main.findViewById(R.id.mapGoogle)).map;
        fix(47.0);
        assertEquals("47.00000° N", ((TextView) main.findViewById(R.id.latitude)).getText().toString());
        // My position centers the camera on the last fix, 47° N 8° E.
        click(R.id.myPosition);
        assertEquals(47.0, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(8.0, map.getCameraPosition().target.longitude, 1e-9);
        // The label reads 500 m at zoom 15 and 100 m at zoom 17.
        assertEquals("500 m", scale());
        click(R.id.zoomIn);
        click(R.id.zoomIn);
        assertEquals(17f, map.getCameraPosition().zoom, 0f);
        assertEquals("100 m", scale());
        click(R.id.zoomOut);
        assertEquals(16f, map.getCameraPosition().zoom, 0f);

        // a long press on my position turns follow mode on: the map follows the fixes, the compass shows
        ImageView myPosition = main.findViewById(R.id.myPosition);
        // A long press switches to follow mode, shown by the locked icon and the visible compass;
        // from then on each fix moves the camera.
        myPosition.performLongClick();
        assertEquals(R.drawable.center_lock, shadowOf(myPosition.getDrawable()).getCreatedFromResId());
        ImageView compass = main.findViewById(R.id.mapCompass);
        assertEquals(View.VISIBLE, compass.getVisibility());
        fix(47.01);
        assertEquals(47.01, map.getCameraPosition().target.latitude, 1e-9);

        // heading 30° east, the device held upright: the map turns to it, the compass the other way
        double turn = Math.toRadians(-30);
        // s and c are sin and cos of 45°, half of a 90° tilt about the device's x axis that stands
        // it upright; the (x, y, z, w) quaternion is that tilt composed with a turn of −30° about
        // the vertical axis, and the fifth value is the heading accuracy.
        float s = (float) Math.sin(Math.PI / 4);
        float c = (float) Math.cos(Math.PI / 4);
        float[] upright = {(float) Math.cos(turn / 2) * s, (float) Math.sin(turn / 2) * s, (float) Math.sin(turn / 2) * c, (float) Math.cos(turn / 2) * c, 0f};
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(rotation).setValues(upright).build());
        // Five seconds let the camera's turn settle; the bearing must then be 30° within 1°.
        idle(5000);
        CameraPosition camera = map.getCameraPosition();
        assertEquals(30f, camera.bearing, 1f);
        float[] matrix = new float[9];
        compass.getImageMatrix().getValues(matrix);
        // For a rotation by θ the image matrix holds cos θ at index 0 and sin θ at index 3, so
        // atan2 returns θ, which must be minus the map's bearing.
        assertEquals(-camera.bearing, Math.toDegrees(Math.atan2(matrix[3], matrix[0])), 0.01);

        // sent to the background the map lets the location service go, and takes it again on return
        controller.pause().stop();
        assertEquals(false, AppApplication.Companion.tripController().getLocationConnected().getValue());
        controller.start().resume();
        idle(100);
        assertEquals(true, AppApplication.Companion.tripController().getLocationConnected().getValue());
    }
}
