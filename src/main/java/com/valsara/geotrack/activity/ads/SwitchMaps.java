/*
 * Lookup tables that turn an enum constant's ordinal into a small case number, so a switch can
 * branch on an int. Each table is filled once in the static initializer, and a constant that is
 * not listed keeps the default 0.
 */
package com.valsara.geotrack.activity.ads;

import com.valsara.audioguide.service.GuideState;
import com.valsara.geotrack.trip.RecordingState;

// Ordinal lookup tables for switches over RecordingState and GuideState
public final class SwitchMaps {
    /**
     * Indexed by RecordingState ordinal: Stopped gives 1, Paused 2 and Running 3.
     */
    public static final int[] $SwitchMap$com$valsara$geotrack$trip$RecordingState = new int[RecordingState.values().length];
    public static final int[] $SwitchMap$com$valsara$audioguide$service$GuideState;
    public static final int[] $SwitchMap$com$valsara$geotrack$trip$RecordingState$;
    public static final int[] $SwitchMap$com$valsara$audioguide$service$GuideState$;

    static {
        $SwitchMap$com$valsara$geotrack$trip$RecordingState[RecordingState.Stopped.ordinal()] = 1;
        $SwitchMap$com$valsara$geotrack$trip$RecordingState[RecordingState.Paused.ordinal()] = 2;
        $SwitchMap$com$valsara$geotrack$trip$RecordingState[RecordingState.Running.ordinal()] = 3;

        $SwitchMap$com$valsara$audioguide$service$GuideState = new int[GuideState.values().length];
        $SwitchMap$com$valsara$audioguide$service$GuideState[GuideState.Stopped.ordinal()] = 1;
        $SwitchMap$com$valsara$audioguide$service$GuideState[GuideState.Running.ordinal()] = 2;

        // Same enum as the first table, but the case numbers follow a different order: Stopped 1,
        // Running 2, Paused 3.
        $SwitchMap$com$valsara$geotrack$trip$RecordingState$ = new int[RecordingState.values().length];
        $SwitchMap$com$valsara$geotrack$trip$RecordingState$[RecordingState.Stopped.ordinal()] = 1;
        $SwitchMap$com$valsara$geotrack$trip$RecordingState$[RecordingState.Running.ordinal()] = 2;
        $SwitchMap$com$valsara$geotrack$trip$RecordingState$[RecordingState.Paused.ordinal()] = 3;

        // GuideState in the reverse order of the earlier table: Running 1, Stopped 2.
        $SwitchMap$com$valsara$audioguide$service$GuideState$ = new int[GuideState.values().length];
        $SwitchMap$com$valsara$audioguide$service$GuideState$[GuideState.Running.ordinal()] = 1;
        $SwitchMap$com$valsara$audioguide$service$GuideState$[GuideState.Stopped.ordinal()] = 2;
    }
}
