/*
 * Immutable pair of a timestamp and a count; valid only when both the time and the count are
 * strictly positive.
 */
package com.valsara.geotrack.trip.model;

public final class Checkpoint {
  private final long time;
  private final int count;

  public final boolean isValid() {
    return this.time > 0L && this.count > 0;
  }

  public final long getTime() {
    return this.time;
  }

  public final int getCount() {
    return this.count;
  }

  public Checkpoint(long time, int count) {
    this.time = time;
    this.count = count;
  }
}
