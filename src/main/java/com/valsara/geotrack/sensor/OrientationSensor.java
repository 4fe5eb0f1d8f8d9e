/*
 * Tracks the device's compass heading from a rotation sensor and pushes it, in degrees, to weakly
 * held listeners. The sensor is registered with the system only while at least one listener is
 * attached. Each sensor event is turned into a rotation matrix and then an orientation, and the
 * azimuth goes through setAzimuth. setAzimuth drops changes under half a degree before notifying
 * listeners. When the last listener is removed, the sensor is unregistered and the azimuth is
 * reset to NaN.
 */
package com.valsara.geotrack.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.valsara.geotrack.common.math.AngleUtils;
import com.valsara.geotrack.common.Assertions;
import com.norrifen.cache.WeakRefList;
import com.norrifen.lazy.SingleArgLazy;

import kotlin.jvm.functions.Function1;

/**
 * Orientation sensor:
 * It accepts listener increments.
 * When the first listener arrives, it register the sensor
 * When the last listener is disposed, it unregister the sensor
 *
 * When there is no listener, its values is NaN
 * When there is at least one listener, the values are valid
 */
public final class OrientationSensor implements SensorEventListener {

    /**
     * The constructor is private, so instances come only from the factory handed to this
     * Companion.
     */
    public static final Companion companion = new Companion();

    private final Sensor sensor;

    public final float getAzimuth() {
        return azimuth;
    }

    public final void setAzimuth(float azimuth) {
        // Without this check, two NaNs would pass the inequality below, and the difference test
        // would also fail because abs of NaN is NaN, so NaN would be rebroadcast on every call.
        if (Float.isNaN(azimuth) && Float.isNaN(this.azimuth)) {
            // Nan equals nan here
            return;
        }
        if (azimuth != this.azimuth) {
            // The comparison is against the last broadcast value, not the last reading: 10.0 then
            // 10.3 is dropped, but a later 10.6 is sent. A change to or from NaN always passes,
            // since the difference is NaN.
            if (Math.abs(this.azimuth - azimuth) < 0.5f) {
                // do not broadcast too small change
                return;
            }
            this.azimuth = azimuth;
            for (OrientationListener listener : listeners) {
                listener.onAzimuthChanged(azimuth);
            }
        }
    }

    private float azimuth;

    private final float[] rotationMatrix;
    private final float[] orientation;
    private final WeakRefList<OrientationListener> listeners;

    private OrientationSensor(Sensor sensor) {
        this.sensor = sensor;
        listeners = new WeakRefList<>();
        azimuth = (float) java.lang.Double.NaN;
        rotationMatrix = new float[16];
        orientation = new float[3];
    }

    public final void addListener(OrientationListener listener) {
        listeners.add(listener);
        if (listenerCount == 0) {
            // Registers only on the first call; 3 is SensorManager.SENSOR_DELAY_NORMAL.
            SensorsKt.getSensorManager().registerListener(this, this.sensor, 3);
        }
        // Counts calls, not distinct listeners, so adding the same listener twice needs two
        // removals.
        listenerCount++;
    }

    public final void removeListener(OrientationListener listener) {
        listeners.remove(listener);
        listenerCount--;
        boolean set = listenerCount >= 0;
        if (Assertions.isEnabled() && !set) {
            throw new AssertionError("Too much call to stop Compass service");
        }
        // If assertions are off, extra removals clamp the count to zero and return without
        // unregistering again.
        if (!set) {
            listenerCount = 0;
            return;
        }
        if (listenerCount == 0) {
            SensorsKt.getSensorManager().unregisterListener(this);
            // Restores the "no listeners means NaN" state.
            setAzimuth(Float.NaN);
        }
    }

    // Interface methods
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
        // Axes 1 and 3 are SensorManager.AXIS_X and AXIS_Z.
        SensorManager.remapCoordinateSystem(rotationMatrix, 1, 3, rotationMatrix);
        SensorManager.getOrientation(rotationMatrix, orientation);
        // Index 0 of getOrientation's output is the azimuth in radians.
        setAzimuth(AngleUtils.toDegrees(orientation[0]));
    }


    private int listenerCount;

    /**
     * Give azimuth in degrees
     */
    public interface OrientationListener {
        void onAzimuthChanged(float azimuth);
    }

    public static final class Companion extends SingleArgLazy<OrientationSensor, Sensor> {
        private Companion() {
            super((Function1<Sensor, OrientationSensor>) sensor -> new OrientationSensor(sensor));
        }
    }
}
