/*
 * The three states a recording can be in: stopped, running or paused.
 */
package com.valsara.geotrack.trip;

public enum RecordingState {
   Stopped,
   Running,
   Paused
}
