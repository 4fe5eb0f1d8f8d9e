/*
 * Holds six ordinal-indexed tables that turn an enum constant into a small case number for switch
 * statements: four for LocationSensor.GPSState and two for RecordingState. Each table is sized
 * from the enum's values() when the class initialises, so its indexes follow the ordinals of the
 * enum as loaded at run time. Every table uses the same numbering: NoSignal, WeakSignal and
 * GoodSignal map to 1, 2 and 3, and Stopped, Running and Paused map to 1, 2 and 3.
 */
package com.valsara.geotrack.activity.widget;

import com.valsara.geotrack.sensor.LocationSensor;
import com.valsara.geotrack.trip.RecordingState;

/**
 * Ordinal lookup tables for switches over GPS signal and recording states.
 */
public final class SwitchMaps {
    /**
     * Allocated in its own initializer, which runs before the static block below fills it; the
     * other five arrays are both allocated and filled inside that block.
     */
    public static final int[] $SwitchMap$com$valsara$geotrack$sensor$LocationSensor$GPSState = new int[LocationSensor.GPSState.values().length];
    public static final int[] $SwitchMap$com$valsara$geotrack$sensor$LocationSensor$GPSState$;
    public static final int[] $SwitchMap$com$valsara$geotrack$trip$RecordingState;
    public static final int[] $SwitchMap$com$valsara$geotrack$sensor$LocationSensor$GPSState$$;
    public static final int[] $SwitchMap$com$valsara$geotrack$sensor$LocationSensor$GPSState$$$;
    public static final int[] $SwitchMap$com$valsara$geotrack$trip$RecordingState$;

    static {
        // A constant with no entry here keeps the array default 0, so a switch reading the table
        // matches none of its numbered cases and takes its default branch.
        $SwitchMap$com$valsara$geotrack$sensor$LocationSensor$GPSState[LocationSensor.GPSState.NoSignal.ordinal()] = 1;
        $SwitchMap$com$valsara$geotrack$sensor$LocationSensor$GPSState[LocationSensor.GPSState.WeakSignal.ordinal()] = 2;
        $SwitchMap$com$valsara$geotrack$sensor$LocationSensor$GPSState[LocationSensor.GPSState.GoodSignal.ordinal()] = 3;
        $SwitchMap$com$valsara$geotrack$sensor$LocationSensor$GPSState$ = new int[LocationSensor.GPSState.values().length];
        $SwitchMap$com$valsara$geotrack$sensor$LocationSensor$GPSState$[LocationSensor.GPSState.NoSignal.ordinal()] = 1;
        $SwitchMap$com$valsara$geotrack$sensor$LocationSensor$GPSState$[LocationSensor.GPSState.WeakSignal.ordinal()] = 2;
        $SwitchMap$com$valsara$geotrack$sensor$LocationSensor$GPSState$[LocationSensor.GPSState.GoodSignal.ordinal()] = 3;
        // Indexing by ordinal() instead of fixed positions keeps each table correct if the enum
        // constants are reordered, because the indexes are recomputed whenever the class
        // initialises.
        $SwitchMap$com$valsara$geotrack$trip$RecordingState = new int[RecordingState.values().length];
        $SwitchMap$com$valsara$geotrack$trip$RecordingState[RecordingState.Stopped.ordinal()] = 1;
        $SwitchMap$com$valsara$geotrack$trip$RecordingState[RecordingState.Running.ordinal()] = 2;
        $SwitchMap$com$valsara$geotrack$trip$RecordingState[RecordingState.Paused.ordinal()] = 3;
        $SwitchMap$com$valsara$geotrack$sensor$LocationSensor$GPSState$$ = new int[LocationSensor.GPSState.values().length];
        $SwitchMap$com$valsara$geotrack$sensor$LocationSensor$GPSState$$[LocationSensor.GPSState.NoSignal.ordinal()] = 1;
        $SwitchMap$com$valsara$geotrack$sensor$LocationSensor$GPSState$$[LocationSensor.GPSState.WeakSignal.ordinal()] = 2;
        $SwitchMap$com$valsara$geotrack$sensor$LocationSensor$GPSState$$[LocationSensor.GPSState.GoodSignal.ordinal()] = 3;
        $SwitchMap$com$valsara$geotrack$sensor$LocationSensor$GPSState$$$ = new int[LocationSensor.GPSState.values().length];
        $SwitchMap$com$valsara$geotrack$sensor$LocationSensor$GPSState$$$[LocationSensor.GPSState.NoSignal.ordinal()] = 1;
        $SwitchMap$com$valsara$geotrack$sensor$LocationSensor$GPSState$$$[LocationSensor.GPSState.WeakSignal.ordinal()] = 2;
        $SwitchMap$com$valsara$geotrack$sensor$LocationSensor$GPSState$$$[LocationSensor.GPSState.GoodSignal.ordinal()] = 3;
        $SwitchMap$com$valsara$geotrack$trip$RecordingState$ = new int[RecordingState.values().length];
        $SwitchMap$com$valsara$geotrack$trip$RecordingState$[RecordingState.Stopped.ordinal()] = 1;
        $SwitchMap$com$valsara$geotrack$trip$RecordingState$[RecordingState.Running.ordinal()] = 2;
        $SwitchMap$com$valsara$geotrack$trip$RecordingState$[RecordingState.Paused.ordinal()] = 3;
    }
}
