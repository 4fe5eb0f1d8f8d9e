/*
 * Top-level accessors that look up device sensors and hand them to each sensor class's
 * getOrCreate, returning null when a service or the hardware is missing. The compass type is
 * chosen once, lazily, by preference order. sensorManager looks up the application context in
 * AppContextHolder on every access and throws if it is gone.
 */
package com.valsara.geotrack.sensor

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.LocationManager
import com.valsara.geotrack.common.AppContextHolder

/**
 * Order is preference: geomagnetic rotation vector first, then plain rotation vector.
 */
private val sensorTypes = intArrayOf(
    Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR,
    Sensor.TYPE_ROTATION_VECTOR
)

// First sensor type of sensorTypes that the device provides
private val compass: Sensor? by lazy {
    var result: Sensor? = null
    for (type in sensorTypes) {
        val compassType = sensorManager.getDefaultSensor(type)
        if (compassType != null) {
            result = compassType
            break
        }
    }
    result
}

/**
 * Inline, so the service is looked up again on every access.
 */
inline val sensorManager: SensorManager
    get() = AppContextHolder.appContextRef.get()!!.getSystemService(
        Context.SENSOR_SERVICE
    ) as SensorManager

private val Context.locationManager: LocationManager?
    get() = getSystemService(Context.LOCATION_SERVICE) as LocationManager?

val Context.locationSensor: LocationSensor?
    get() {
        val manager = locationManager ?: return null
        return LocationSensor.getOrCreate(applicationContext, manager)
    }

val compassSensor: OrientationSensor?
    get() {
        val compassType = compass ?: return null
        return OrientationSensor.companion.getOrCreate(compassType)
    }

val Context.stepSensor: StepSensor?
    get() {
        // Both the feature flag and an actual default sensor are required; if either is missing,
        // the result is null.
        if (!hasStepCounter) {
            return null
        }
        val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
            ?: return null
        return StepSensor.companion.getOrCreate(applicationContext, sensor)
    }

private val Context.hasStepCounter: Boolean
    get() = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER)
