/*
 * Ordered list of locations forming one piece of a track, keeping the earliest location time as
 * its start. The owning track's finish calls removeInvalid and then isValid to decide whether the
 * segment stays.
 */
package com.valsara.geotrack.trip.model;

import com.valsara.geotrack.common.geoid.GeoLocation;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;

public final class TrackSegment {
  private final ArrayList<GeoLocation> locations = new ArrayList();
  private long startTime;

  public final long getStartTime() {
    return this.startTime;
  }

  public final void addLocation(GeoLocation loc) {
    Intrinsics.checkParameterIsNotNull(loc, "loc");
    long locationTime = loc.getTime();
    // Zero means unset, so the first location always sets the start and later ones can only lower
    // it: times 500, 300 and 400 leave 300.
    if(this.startTime == 0L || locationTime < this.startTime) {
      this.startTime = locationTime;
    }

    this.locations.add(loc);
  }

  public final boolean isEmpty() {
    return this.locations.isEmpty();
  }

  public final Iterable<GeoLocation> getLocations() {
    return (Iterable)this.locations;
  }

  public final int getLocationCount() {
    return this.locations.size();
  }

  public final void removeInvalid() {
    Iterator iterator = this.locations.iterator();

    Intrinsics.checkExpressionValueIsNotNull(iterator, "locations.iterator()");

    while(iterator.hasNext()) {
      GeoLocation loc = (GeoLocation)iterator.next();
      if(!loc.isValid()) {
        iterator.remove();
      }
    }

  }

  public final boolean isValid() {
    return !this.isEmpty() && this.startTime != 0L;
  }
}
