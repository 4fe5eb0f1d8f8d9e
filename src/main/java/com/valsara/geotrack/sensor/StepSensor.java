/*
 * Forwards step counts from a hardware sensor to weakly held listeners, but only while the
 * step-recording preference is on. On the first addListener, it registers for both sensor events
 * and preference changes, and it unregisters both when the count returns to zero.
 * onSharedPreferenceChanged keeps stepsEnabled in step with the preference. onSensorChanged checks
 * stepsEnabled before passing a rounded count and the current wall-clock time to each listener.
 */
package com.valsara.geotrack.sensor;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.valsara.geotrack.common.AppContextHolder;
import com.valsara.geotrack.common.PreferencesKt;
import com.norrifen.cache.WeakRefList;
import com.norrifen.lazy.DoubleArgLazy;

import kotlin.jvm.functions.Function2;

public final class StepSensor implements SharedPreferences.OnSharedPreferenceChangeListener, SensorEventListener {
    public static final Companion companion = new Companion();

    private final Sensor sensor;
    private final String stepPrefKey;
    private final WeakRefList<StepListener> listeners;

    /**
     * Written by preference callbacks and read on every sensor event.
     */
    private boolean stepsEnabled;
    private int listenerCount;

    private StepSensor(Context appContext, Sensor sensor) {
        this.sensor = sensor;
        stepsEnabled = RecordPreferencesKt.isRecordStep(appContext);
        // The key is cached so that each preference change is a string comparison rather than a
        // resource lookup.
        stepPrefKey = appContext.getResources().getString(ResourceIds.StringIds.prefRecordStepKey);
        listeners = new WeakRefList<>();
    }

    public final void addListener(StepListener listener) {
        listeners.add(listener);
        if (listenerCount == 0) {
            SensorsKt.getSensorManager().registerListener(this, this.sensor, 3);
            PreferencesKt.registerListener(this);

            // The preference is read again here, because changes made while nothing was registered
            // never reached onSharedPreferenceChanged.
            stepsEnabled = RecordPreferencesKt.isRecordStep(AppContextHolder.Companion.getAppContextRef().get());
        }
        // Counts calls rather than distinct listeners.
        listenerCount++;
    }

    public final void removeListener(StepListener listener) {
        listeners.remove(listener);

        listenerCount--;
        // Unregistering happens only on an exact return to zero.
        if (listenerCount == 0) {
            SensorsKt.getSensorManager().unregisterListener(this);
            PreferencesKt.unregisterListener(this);
        }
    }

    // Sensor interface methods
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (stepsEnabled) {
            // The cast truncates, so 0.1 is added first to absorb float error: 41.99998 becomes
            // 42.09998 and then 42, while 42.0 stays 42.
            int steps = (int) (event.values[0] + 0.1f);
            for (StepListener listener : listeners) {
                // The time is read at delivery from the system clock, not taken from the event's
                // own timestamp.
                listener.onStepsCounted(steps, System.currentTimeMillis());
            }
        }
    }

    // OnSharedPreferenceChangeListener interface methods
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (stepPrefKey.equals(key)) {
            // Uses the same default of true as isRecordStep, so a removed value still means steps
            // are recorded.
            stepsEnabled = sharedPreferences.getBoolean(key, true);
        }
    }

    /**
     * Steps listener interface
     */
    public interface StepListener {
        void onStepsCounted(int steps, long time);
    }

    public static final class Companion
            extends DoubleArgLazy<StepSensor, Context, Sensor> {
        private Companion() {
            // The constructor is private, so instances come only from this two-argument factory.
            super((Function2<Context, Sensor, StepSensor>) (context, sensor) -> new StepSensor(context, sensor));
        }
    }
}
