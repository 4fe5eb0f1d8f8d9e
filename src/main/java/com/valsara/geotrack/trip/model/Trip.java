/*
 * Collects a trip's tracks and its way points; finish then turns this raw data into its final
 * form. It checks its defaults, fills in the trip name and date only if they are unset, finishes
 * and numbers each track, and drops invalid tracks and any way point without a valid location.
 * Last, it hands each remaining way point to the track running at its time. getWayPointCount
 * counts only way points already held by tracks, not those still waiting on the trip. The count
 * getters sum over tracks in a long and narrow the result to int.
 */
package com.valsara.geotrack.trip.model;

import com.valsara.geotrack.common.geoid.GeoLocation;
import com.valsara.xmlschema.DateTime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;

public final class Trip {
  private String name = "";
  private long date;
  private final ArrayList<Track> tracks = new ArrayList();
  private ArrayList<WayPoint> wayPoints = new ArrayList();

  // Moves every way point into the track that was running at its time.
  private final void distributeWayPoints() {
    // With no tracks there is no index to search, so pending way points are simply discarded by
    // the clear below.
    if(!((Collection)(this.tracks)).isEmpty()) {
      // Built after invalid tracks are removed, so only kept tracks can receive way points.
      TrackIndex index = new TrackIndex(this);
      Iterator iterator = this.wayPoints.iterator();

      while(iterator.hasNext()) {
        WayPoint point = (WayPoint)iterator.next();
        // A way point earlier than every track start goes to the track that starts first.
        index.findTrack(point.getLocation().getTime()).addWayPoint(point);
      }
    }

    this.wayPoints.clear();
  }

  public final Track getTrack(int index) {
    Object track = this.tracks.get(index);
    Intrinsics.checkExpressionValueIsNotNull(track, "tracks[index]");
    return (Track)track;
  }

  public final String getName() {
    return this.name;
  }

  public final void setDate(long date) {
    this.date = date;
  }

  public final void addTrack(Track track) {
    Intrinsics.checkParameterIsNotNull(track, "track");
    this.tracks.add(track);
  }

  /**
   * Converts the schema date-time and coordinates into a GeoLocation and defers to the overload
   * below.
   */
  public final void addWayPoint(DateTime time, double latitude, double longitude, double elevation, String name, String description, long id, boolean appCreated) {
    Intrinsics.checkParameterIsNotNull(time, "time");
    Intrinsics.checkParameterIsNotNull(name, "name");
    Intrinsics.checkParameterIsNotNull(description, "description");
    GeoLocation location = new GeoLocation(latitude, longitude, time.getDate().getTime(), elevation);

    this.addWayPoint(location, name, description, id, appCreated);
  }

  public final void addWayPoint(GeoLocation location, String name, String description, long id, boolean appCreated) {
    Intrinsics.checkParameterIsNotNull(location, "location");
    Intrinsics.checkParameterIsNotNull(name, "name");
    Intrinsics.checkParameterIsNotNull(description, "description");
    // The id and appCreated become the WayPoint's id and flagged value; the id also names its note
    // and audio files.
    this.wayPoints.add(new WayPoint(location, name, description, id, appCreated));
  }

  public final void setName(String name) {
    Intrinsics.checkParameterIsNotNull(name, "<set-?>");
    this.name = name;
  }

  public final void finish(String defaultName, long defaultTime) {
    Intrinsics.checkParameterIsNotNull(defaultName, "defaultName");
    // Both defaults are checked before anything is changed, so an empty name or a date of 0 or
    // less throws IllegalArgumentException and leaves the trip as it was.
    if(!Intrinsics.areEqual(defaultName, "")) {
      if(defaultTime > 0) {
        if(Intrinsics.areEqual("", this.name)) {
          this.name = defaultName;
        }

        if(this.date == 0L) {
          this.date = defaultTime;
        }

        int index = 0;

        Iterator iterator;
        // With three tracks and trip name "Walk", unnamed tracks become "Walk (1)", "Walk (2)" and
        // "Walk (3)".
        for(iterator = this.tracks.iterator(); iterator.hasNext(); ++index) {
          Track track = (Track)iterator.next();
          // A single track gets no number, otherwise tracks are numbered from 1.
          track.finish(this.name, this.tracks.size() == 1?0:index + 1);
        }

        iterator = this.tracks.iterator();

        Intrinsics.checkExpressionValueIsNotNull(iterator, "tracks.iterator()");

        // Validity is checked after each track's own finish, so tracks emptied by cleaning are
        // removed here.
        while(iterator.hasNext()) {
          if(!((Track)iterator.next()).isValid()) {
            iterator.remove();
          }
        }

        iterator = this.wayPoints.iterator();

        Intrinsics.checkExpressionValueIsNotNull(iterator, "wayPoints.iterator()");

        while(iterator.hasNext()) {
          if(!((WayPoint)iterator.next()).isLocationValid()) {
            iterator.remove();
          }
        }

        this.distributeWayPoints();
      } else {
        String message = "Illegal default date".toString();
        throw new IllegalArgumentException(message);
      }
    } else {
      String message = "Illegal default name".toString();
      throw new IllegalArgumentException(message);
    }
  }

  public final long getDate() {
    return this.date;
  }

  public final Iterable<Track> getTracks() {
    return (Iterable)this.tracks;
  }

  public final int getTrackCount() {
    return this.tracks.size();
  }

  public final int getSegmentCount() {
    Iterator iterator = this.tracks.iterator();

    long segment;
    for(segment = 0L; iterator.hasNext(); segment += ((Track)iterator.next()).getSegmentCount()) {
      ;
    }

    return (int)segment;
  }

  public final int getLocationCount() {
    Iterator iterator = this.tracks.iterator();

    long location;
    for(location = 0L; iterator.hasNext(); location += (long)(((Track)iterator.next()).getLocationCount())) {
      ;
    }

    return (int)location;
  }

  public final int getStepCount() {
    Iterator iterator = this.tracks.iterator();

    long stepTotal;
    for(stepTotal = 0L; iterator.hasNext(); stepTotal += ((Track)iterator.next()).getStepTotal()) {
      ;
    }

    return (int)stepTotal;
  }

  public final int getWayPointCount() {
    Iterator iterator = this.tracks.iterator();

    long wayPointCount;
    for(wayPointCount = 0L; iterator.hasNext(); wayPointCount += (long)(((Track)iterator.next()).getWayPointCount())) {
      ;
    }

    return (int)wayPointCount;
  }

  public final boolean hasTracks() {
    return !((Collection)(this.tracks)).isEmpty();
  }
}
