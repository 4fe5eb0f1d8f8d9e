/*
 * Holds one step record, a time and a step count, which the exporters write as gtk:step elements
 * and add to export progress.
 */
package com.valsara.geotrack.tracking.export;

public final class TrackStep {
    private final long time;
    private final int count;

    public TrackStep(long time, int count) {
        this.time = time;
        this.count = count;
    }

    public final long getTime() {
        return time;
    }

    public final int getCount() {
        return count;
    }
}
