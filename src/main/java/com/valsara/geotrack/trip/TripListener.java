/*
 * Callback interface for trip and waypoint events. Every method has a default that does nothing,
 * so an implementation overrides only the events it needs, and TripNotifier can call any callback
 * on any listener.
 */
package com.valsara.geotrack.trip;

import com.valsara.geotrack.trip.beans.TripRecord;
import com.valsara.geotrack.trip.beans.TripWaypoint;

import kotlin.jvm.internal.Intrinsics;

public interface TripListener {
   /**
    * Each default forwards to the static DefaultImpls method of the same name.
    */
   default void onTripRemoved(long tripId) { DefaultImpls.onTripRemoved(this, tripId); }

   default void onTripRangeChanged(long start, long end) { DefaultImpls.onTripRangeChanged(this, start, end); }

   default void onTripSegmentChanged(long start, long end, boolean flag) { DefaultImpls.onTripSegmentChanged(this, start, end, flag); }

   default void onTripFlagChanged(long tripId, boolean flag) { DefaultImpls.onTripFlagChanged(this, tripId, flag); }

   default void onTripStopped(TripRecord tripRecord) { DefaultImpls.onTripStopped(this, tripRecord); }

   default void onWaypointAdded(TripWaypoint waypointRecord) { DefaultImpls.onWaypointAdded(this, waypointRecord); }

   default void onTripUpdated(TripRecord tripRecord) { DefaultImpls.onTripUpdated(this, tripRecord); }

   /**
    * The only callback declared to throw Throwable, so callers such as
    * TripNotifier.notifyTripStarted must declare it as well.
    */
   default void onTripStarted(TripRecord tripRecord) throws Throwable { DefaultImpls.onTripStarted(this, tripRecord); }

   /**
    * A recording picked up again after the process died or the phone booted.
    */
   default void onTrackRestored(long tripId, boolean paused) { DefaultImpls.onTrackRestored(this, tripId, paused); }

   /**
    * Static bodies behind the defaults. They do nothing, except that those taking a record or
    * waypoint throw when passed null, so a listener that keeps a default still rejects a null
    * argument.
    */
   public final class DefaultImpls {
      public static void onTripFlagChanged(TripListener listener, long tripId, boolean flag) {
      }

      public static void onTripRangeChanged(TripListener listener, long start, long end) {
      }

      public static void onTripRemoved(TripListener listener, long tripId) {
      }

      public static void onTripSegmentChanged(TripListener listener, long start, long end, boolean flag) {
      }

      public static void onTripStarted(TripListener listener, TripRecord tripRecord) {
         Intrinsics.checkParameterIsNotNull(tripRecord, "tripRecord");
      }

      public static void onTripStopped(TripListener listener, TripRecord tripRecord) {
         Intrinsics.checkParameterIsNotNull(tripRecord, "tripRecord");
      }

      public static void onTripUpdated(TripListener listener, TripRecord tripRecord) {
         Intrinsics.checkParameterIsNotNull(tripRecord, "tripRecord");
      }

      public static void onTrackRestored(TripListener listener, long tripId, boolean paused) {
      }

      public static void onWaypointAdded(TripListener listener, TripWaypoint waypointRecord) {
         Intrinsics.checkParameterIsNotNull(waypointRecord, "waypointRecord");
      }
   }
}
