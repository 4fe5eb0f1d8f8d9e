/*
 * Sorted lookup table from track start time to track, built from a trip's current tracks, that
 * finds by binary search which track was running at a given time. Entries compare and are equal by
 * time alone, so the track reference plays no part in ordering.
 */
package com.valsara.geotrack.trip.model;

import java.util.Arrays;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

final class TrackIndex {
  private final TrackIndex.IndexEntry[] entries;

  // Returns the last track starting at or before the given time, or the first track if none does.
  public final Track findTrack(long time) {
    int idx = Arrays.binarySearch(this.entries, new TrackIndex.IndexEntry(time, (Track)null, 2, (DefaultConstructorMarker)null));
    // On a miss, binarySearch returns -(insertion point) - 1, so -idx - 2 is the entry just before
    // the insertion point. With starts 100, 200 and 300, time 250 gives -3 and index 1, while time
    // 50 gives -1, then -1, which is clamped to 0. An exact hit at index 0 also passes through
    // here and stays 0.
    if (idx <= 0) {
      idx = Math.max(0, -idx - 2);
    }

    // An empty trip leaves no entries, so callers need at least one track.
    Track track = this.entries[idx].getTrack();
    if (track == null) {
      Intrinsics.throwNpe();
    }

    return track;
  }

  public TrackIndex(Trip trip) {
    Intrinsics.checkParameterIsNotNull(trip, "trip");
    int length = trip.getTrackCount();
    TrackIndex.IndexEntry[] indexEntries = new TrackIndex.IndexEntry[length];

    for(int i = 0; i < length; ++i) {
      Track track = trip.getTrack(i);
      long time = track.getStartTime();
      indexEntries[i] = new TrackIndex.IndexEntry(time, track);
    }

    this.entries = indexEntries;
    Arrays.sort(this.entries);
  }

  private final class IndexEntry implements Comparable {
    private final long time;
    private final Track track;

    public int compareTime(TrackIndex.IndexEntry other) {
      Intrinsics.checkParameterIsNotNull(other, "other");
      return this.time < other.time?-1:(this.time == other.time?0:1);
    }

    public final Track getTrack() {
      return this.track;
    }

    @Override
    public boolean equals(Object other) {
      return this == other || other != null && other instanceof TrackIndex.IndexEntry && this.time == ((TrackIndex.IndexEntry)other).time;
    }

    @Override
    public int hashCode() {
      return Long.valueOf(this.time).hashCode();
    }

    @Override
    public int compareTo(Object other) {
      return this.compareTime((TrackIndex.IndexEntry)other);
    }

    public IndexEntry(long time, Track track) {
      this.time = time;
      this.track = track;
    }

    public IndexEntry(long time, Track track, int mask, DefaultConstructorMarker marker) {
      this(time, (mask & 2) != 0 ? (Track)null : track);
    }
  }
}
