/*
 * Builds one track of a trip from segments of locations, step checkpoints and way points, then
 * cleans it in finish. In finish an unnamed track gets a default name, invalid locations are
 * dropped from every segment, and then empty or unstarted segments and invalid steps are removed.
 * The start time is computed lazily and cached. Neither finish nor the add methods reset that
 * cache, so a value read before finish stays even if finish removes the segment it came from.
 * Counts and totals are summed over the current lists each time they are asked for.
 */
package com.valsara.geotrack.trip.model;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;

public final class Track {
  private String name = "";
  private final ArrayList<TrackSegment> segments = new ArrayList<>();
  private final ArrayList<Checkpoint> steps = new ArrayList<>();
  private final ArrayList<WayPoint> wayPoints = new ArrayList<>();
  /**
   * Zero means not yet computed; getStartTime stores its first non-zero result here.
   */
  private long cachedStartTime;

  public final String getName() {
    return this.name;
  }

  public final void addSegment(TrackSegment segment) {
    Intrinsics.checkParameterIsNotNull(segment, "segment");
    this.segments.add(segment);
  }

  public final void addStep(Checkpoint step) {
    Intrinsics.checkParameterIsNotNull(step, "step");
    this.steps.add(step);
  }

  public final void addWayPoint(WayPoint wpt) {
    Intrinsics.checkParameterIsNotNull(wpt, "wpt");
    this.wayPoints.add(wpt);
  }

  public final void setName(String name) {
    Intrinsics.checkParameterIsNotNull(name, "<set-?>");
    this.name = name;
  }

  public final void finish(String defaultName, int number) {
    Intrinsics.checkParameterIsNotNull(defaultName, "defaultName");
    if (Intrinsics.areEqual("", this.name)) {
      // Number 2 with default name "Trip" gives "Trip (2)"; number 0 leaves just "Trip". A name
      // set earlier is kept.
      this.name = number != 0?defaultName + " (" + number + ')':defaultName;
    }

    // Locations are cleaned first, so a segment left with none fails isValid in the next loop and
    // is removed.
    Iterator segmentIterator = this.segments.iterator();

    while(segmentIterator.hasNext()) {
      TrackSegment segment = (TrackSegment)segmentIterator.next();
      segment.removeInvalid();
    }

    Iterator<TrackSegment> validSegments = this.segments.iterator();

    Intrinsics.checkExpressionValueIsNotNull(validSegments, "segments.iterator()");

    // Iterator.remove deletes entries while walking the list without a
    // ConcurrentModificationException.
    while(validSegments.hasNext()) {
      if(!validSegments.next().isValid()) {
        validSegments.remove();
      }
    }

    Iterator<Checkpoint> validSteps = this.steps.iterator();

    Intrinsics.checkExpressionValueIsNotNull(validSteps, "steps.iterator()");

    while(validSteps.hasNext()) {
      if(!validSteps.next().isValid()) {
        validSteps.remove();
      }
    }
  }

  // Earliest segment start, falling back to the earliest step; 0 when neither exists.
  public final long getStartTime() {
    if(this.cachedStartTime != 0) {
      return this.cachedStartTime;
    }
    else {
      // Long.MAX_VALUE is the sentinel for nothing found yet.
      long min = 9223372036854775807L;
      Iterator segmentIterator = this.segments.iterator();

      while(segmentIterator.hasNext()) {
        TrackSegment segment = (TrackSegment)segmentIterator.next();
        long segmentStart = segment.getStartTime();
        if(segmentStart < min) {
          min = segmentStart;
        }
      }

      // Steps are only consulted when there are no segments at all. With segment starts 500 and
      // 300 the result is 300, and steps are ignored.
      if(min == 9223372036854775807L) {
        Iterator stepIterator = this.steps.iterator();

        while(stepIterator.hasNext()) {
          Checkpoint step = (Checkpoint)stepIterator.next();
          long stepTime = step.getTime();
          if(stepTime < min) {
            min = stepTime;
          }
        }

        // When there is nothing to measure, 0 is returned without caching, so a later call
        // recomputes once data is added.
        if(min == 9223372036854775807L) {
          return 0;
        }

        this.cachedStartTime = min;
        return this.cachedStartTime;
      } else {
        this.cachedStartTime = min;
        return this.cachedStartTime;
      }
    }
  }

  public final int getSegmentCount() {
    return this.segments.size();
  }

  public final int getLocationCount() {
    Iterator iterator = this.segments.iterator();

    long count;
    // Summed in a long and narrowed to int on return.
    for(count = 0L; iterator.hasNext(); count += (long)((TrackSegment)iterator.next()).getLocationCount()) {
      ;
    }
    return (int) count;
  }

  public final Iterable<TrackSegment> getSegments() {
    return (Iterable)this.segments;
  }

  public final int getStepTotal() {
    Iterator iterator = this.steps.iterator();

    long total;
    for(total = 0L; iterator.hasNext(); total += (long)((Checkpoint)iterator.next()).getCount()) {
      ;
    }

    return (int) total;
  }

  public final Iterable<Checkpoint> getSteps() {
    return (Iterable)this.steps;
  }

  public final boolean isEmpty() {
    return this.segments.isEmpty() && this.steps.isEmpty();
  }

  public final int getWayPointCount() {
    return this.wayPoints.size();
  }

  public final Iterable<WayPoint> getWayPoints() {
    return (Iterable)this.wayPoints;
  }

  public final boolean isValid() {
    return !this.isEmpty() && this.getStartTime() != 0L;
  }
}
