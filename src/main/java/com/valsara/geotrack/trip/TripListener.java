package com.valsara.geotrack.trip;

import com.valsara.geotrack.trip.beans.TripRecord;
import com.valsara.geotrack.trip.beans.TripWaypoint;

import kotlin.jvm.internal.Intrinsics;

/**
 * Callbacks for trip changes.
 */
public interface TripListener {
   void onTripRemoved(long tripId);

   void onTripRangeChanged(long start, long end);

   /**
    * start and end are passed through from the notifier unchanged.
    */
   void onTripSegmentChanged(long start, long end, boolean flag);

   void onTripFlagChanged(long tripId, boolean flag);

   void onTripStopped(TripRecord tripRecord);

   void onWaypointAdded(TripWaypoint waypointRecord);

   void onTripUpdated(TripRecord tripRecord);

   /**
    * The only callback declared to throw. TripNotifier propagates the throw, so later listeners
    * are skipped.
    */
   void onTripStarted(TripRecord tripRecord) throws Throwable;

   /**
    * Empty default bodies, so implementers override only the events they need.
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

      /**
       * Defaults only reject a null record.
       */
      public static void onTripStarted(TripListener listener, TripRecord tripRecord) {
         Intrinsics.checkParameterIsNotNull(tripRecord, "tripRecord");
      }

      public static void onTripStopped(TripListener listener, TripRecord tripRecord) {
         Intrinsics.checkParameterIsNotNull(tripRecord, "tripRecord");
      }

      public static void onTripUpdated(TripListener listener, TripRecord tripRecord) {
         Intrinsics.checkParameterIsNotNull(tripRecord, "tripRecord");
      }

      public static void onWaypointAdded(TripListener listener, TripWaypoint waypointRecord) {
         Intrinsics.checkParameterIsNotNull(waypointRecord, "waypointRecord");
      }
   }
}
