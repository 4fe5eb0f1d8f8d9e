/*
 * Process-wide dispatcher that forwards trip events to each TripListener registered in one static
 * WeakRefList. Each notify method walks the list in iteration order and calls the matching
 * callback. Start, stop and update also keep the record's synced flag in step: start sets it, and
 * stop checks it and then clears it. Calls run on the caller's thread, and a listener that throws
 * stops delivery to the listeners after it.
 */
package com.valsara.geotrack.trip;

import com.valsara.geotrack.common.Assertions;
import com.valsara.geotrack.trip.beans.TripRecord;
import com.valsara.geotrack.trip.beans.TripWaypoint;
import com.norrifen.cache.WeakRefList;

import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;

public final class TripNotifier {
   public static final TripNotifier INSTANCE;
   /**
    * Shared by all calls and created in the static initializer.
    */
   private static final WeakRefList<TripListener> listeners;

   static {
      TripNotifier instance = new TripNotifier();
      INSTANCE = instance;
      listeners = new WeakRefList<>();
   }

   private TripNotifier() {
   }

   /**
    * There is no replay, so a listener added now receives only events sent after this call.
    */
   public final void addListener(TripListener listener) {
      Intrinsics.checkParameterIsNotNull(listener, "listener");
      listeners.add(listener);
   }

   public final void notifyTripFlagChanged(long tripId, boolean flag) {
      Iterator<TripListener> iterator = listeners.iterator();

      while(iterator.hasNext()) {
         iterator.next().onTripFlagChanged(tripId, flag);
      }

   }

   public final void notifyTripRangeChanged(long start, long end) {
      Iterator<TripListener> iterator = listeners.iterator();

      while(iterator.hasNext()) {
         iterator.next().onTripRangeChanged(start, end);
      }

   }

   public final void notifyTripRemoved(long tripId) {
      Iterator<TripListener> iterator = listeners.iterator();

      while(iterator.hasNext()) {
         iterator.next().onTripRemoved(tripId);
      }

   }

   public final void notifyTripSegmentChanged(long start, long end, boolean flag) {
      Iterator<TripListener> iterator = listeners.iterator();

      while(iterator.hasNext()) {
         iterator.next().onTripSegmentChanged(start, end, flag);
      }

   }

   public final void notifyTripStarted(TripRecord tripRecord) throws Throwable {
      Intrinsics.checkParameterIsNotNull(tripRecord, "tripRecord");
      // Set before any listener runs, so every listener sees the record as synced.
      tripRecord.setSynced(true);
      Iterator<TripListener> iterator = listeners.iterator();

      while(iterator.hasNext()) {
         TripListener listener = iterator.next();
         listener.onTripStarted(tripRecord);
         // The record's timestamp serves as the trip id for the flag event, which goes to the same
         // listener right after onTripStarted.
         listener.onTripFlagChanged(tripRecord.getTimestamp(), true);
      }

   }

   public final void notifyTripStopped(TripRecord tripRecord) {
      Intrinsics.checkParameterIsNotNull(tripRecord, "tripRecord");
      // A stop must follow a start that set synced; the check runs before the flag is cleared.
      Assertions.check(tripRecord.isSynced(), "Illegal isRecording flag");
      tripRecord.setSynced(false);
      Iterator<TripListener> iterator = listeners.iterator();

      while(iterator.hasNext()) {
         iterator.next().onTripStopped(tripRecord);
      }

   }

   public final void notifyTripUpdated(TripRecord tripRecord) {
      Intrinsics.checkParameterIsNotNull(tripRecord, "tripRecord");
      Iterator<TripListener> iterator = listeners.iterator();

      while(iterator.hasNext()) {
         TripListener listener = iterator.next();
         listener.onTripUpdated(tripRecord);
         // An update also sends a flag event with true, so each listener gets one for every update
         // as well as for the start.
         listener.onTripFlagChanged(tripRecord.getTimestamp(), true);
      }

   }

   public final void notifyWaypointAdded(TripWaypoint waypointRecord) {
      Intrinsics.checkParameterIsNotNull(waypointRecord, "waypointRecord");
      Iterator<TripListener> iterator = listeners.iterator();

      while(iterator.hasNext()) {
         iterator.next().onWaypointAdded(waypointRecord);
      }

   }

   public final void removeListener(TripListener listener) {
      Intrinsics.checkParameterIsNotNull(listener, "listener");
      listeners.remove(listener);
   }
}
