/*
 * Shows trip waypoints as icons on the map and responds to taps and long presses on them. One map
 * holds the markers, keyed by waypoint timestamp, which also serves as the waypoint id; a second
 * map lists those timestamps for each trip id. addWaypoint and removeWaypoint keep the two maps in
 * step and drop a trip's list once it is empty. A tap opens the nearest waypoint through
 * MapWaypointUpdater, while a long press shows it in the InfoBubbleHolder and scrolls to it; both
 * first hide any open bubble.
 */
package com.valsara.geotrack.maps.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.valsara.geotrack.common.geoid.GeoPoint;
import com.valsara.geotrack.maps.bitmaps.MarkerIconCache;
import com.valsara.geotrack.maps.osm.MapView;
import com.valsara.geotrack.maps.osm.Projection;
import com.valsara.geotrack.maps.geometry.PointD;
import com.valsara.geotrack.maps.notes.MapWaypointUpdater;
import com.valsara.geotrack.trip.beans.TripWaypoint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class WaypointOverlay extends Overlay {

   /**
    * Markers are keyed by waypoint timestamp, so adding a second waypoint with the same timestamp
    * replaces the first.
    */
   private final TreeMap<Long, WaypointMarker> waypointMarkers = new TreeMap<>();

   /**
    * Holds the timestamps for each trip id in the order they were added. A trip key exists only
    * while its list is not empty.
    */
   private final TreeMap<Long, List<Long>> tripWaypoints = new TreeMap<>();

   /**
    * Tracks the marker whose info bubble is open, if there is one.
    */
   private InfoBubbleHolder selector;

   private final PointD scratchPoint;

   // Nearest marker within the tap radius, or null
   private final WaypointMarker findMarkerAt(MotionEvent e) {
      int x = (int) e.getX();
      int y = (int) e.getY();
      WaypointMarker ret = null;
      Projection projection = this.getMapView().getProjectionU();
      long bestRadius = Long.MAX_VALUE;
      for (WaypointMarker potential : this.waypointMarkers.values()) {
         projection.projectToPixels(potential.getLocation(), this.scratchPoint);
         // Distances are squared before they are compared with the cache's location radius value.
         // For example, a tap at (100,100) and a marker at (103,104) give 9+16=25, and the
         // smallest value below that limit wins.
         long tappedDx = (long) ((double) x - this.scratchPoint.getX());
         long tappedDy = (long) ((double) y - this.scratchPoint.getY());
         long radiusToCheck = tappedDx * tappedDx + tappedDy * tappedDy;
         if (radiusToCheck < MarkerIconCache.instance.getLocationRadius() && radiusToCheck < bestRadius) {
            ret = potential;
            bestRadius = radiusToCheck;
         }
      }

      return ret;
   }

   @Override
   public void draw(Canvas canvas, Projection projection) {
      Intrinsics.checkParameterIsNotNull(canvas, "canvas");
      Intrinsics.checkParameterIsNotNull(projection, "projection");
      if (!this.isVisible()) {
         return;
      }

      for (WaypointMarker marker : this.waypointMarkers.values()) {
         projection.projectToPixels(marker.getLocation(), this.scratchPoint);
         projection.toCanvasPixels(this.scratchPoint.getX(), this.scratchPoint.getY(), this.scratchPoint);
         Rect iconBounds = marker.getIcon().getBounds();
         // Icon bounds are relative to the anchor point, so adding them gives the icon's box on
         // the canvas for culling.
         float left = (float) (this.scratchPoint.getX() + (double) iconBounds.left);
         float top = (float) (this.scratchPoint.getY() + (double) iconBounds.top);
         float right = (float) (this.scratchPoint.getX() + (double) iconBounds.right);
         float bottom = (float) (this.scratchPoint.getY() + (double) iconBounds.bottom);
         if (!canvas.quickReject(left, top, right, bottom, Canvas.EdgeType.AA)) {
            this.drawRotated(canvas, marker.getIcon(), this.scratchPoint.getX(), this.scratchPoint.getY(), 0.0F);
         }
      }

      // While the map is rotated and a bubble is open, each draw scrolls the map to the selected
      // waypoint.
      if (this.selector.hasMarker() && this.getMapView().getMapOrientationU() != 0.0F) {
         this.getMapView().scrollToGeoPoint(this.selector.getMarker().getWayPoint());
      }
   }

   public final void addWaypoint(TripWaypoint waypointRecord, Drawable icon) {
      Intrinsics.checkParameterIsNotNull(waypointRecord, "waypointRecord");
      Intrinsics.checkParameterIsNotNull(icon, "icon");
      // put returns any marker that already had this timestamp. Its id is then removed from its
      // own trip's list so it is not counted twice, and that list is dropped if it becomes empty.
      WaypointMarker replaced = this.waypointMarkers.put(waypointRecord.getTimestamp(), new WaypointMarker(waypointRecord, icon));
      if (replaced != null) {
         List<Long> previous = this.tripWaypoints.get(replaced.getWayPoint().getTripId());
         if (previous != null) {
            previous.remove(Long.valueOf(waypointRecord.getTimestamp()));
            if (previous.isEmpty()) {
               this.tripWaypoints.remove(Long.valueOf(replaced.getWayPoint().getTripId()));
            }
         }
      }
      // A trip's list is created the first time a waypoint is added for that trip.
      List<Long> timestamps = this.tripWaypoints.get(waypointRecord.getTripId());
      if (timestamps == null) {
         timestamps = new ArrayList<>();
         this.tripWaypoints.put(waypointRecord.getTripId(), timestamps);
      }

      timestamps.add(Long.valueOf(waypointRecord.getTimestamp()));
      if (this.isEnabled()) {
         this.getMapView().invalidate();
      }

   }

   @Override
   public boolean onTap(MotionEvent e) {
      Intrinsics.checkParameterIsNotNull(e, "e");
      // Hiding an open bubble counts as handling the tap, even when no marker is hit.
      boolean didSomething = this.selector.hasMarker();
      this.selector.hide();
      WaypointMarker marker = this.findMarkerAt(e);
      if (marker != null) {
         Context context = this.getMapView().getContext();
         Intrinsics.checkExpressionValueIsNotNull(context, "map.context");
         new MapWaypointUpdater(context).openWaypoint(marker.getWayPoint());
         return true;
      }

      return didSomething;
   }

   /**
    * Returns the trip's waypoint timestamps, or an empty array for a trip with no waypoints.
    */
   public final long[] getWaypointIds(long tripId) {
      List<Long> timestamps = this.tripWaypoints.get(tripId);
      if (timestamps != null) {
         long[] ids = CollectionsKt.toLongArray((Collection<Long>) timestamps);
         if (ids != null) {
            return ids;
         }
      }

      return new long[0];
   }

   public final void removeWaypoint(long waypointId) {
      // waypointId is the timestamp key that addWaypoint used.
      WaypointMarker marker = this.waypointMarkers.remove(Long.valueOf(waypointId));
      if (marker != null) {
         TripWaypoint wayPoint = marker.getWayPoint();
         // The bubble is closed only when it shows this exact marker instance.
         if (this.selector.getMarker() == marker) {
            this.selector.hide();
         }

         List<Long> markers = this.tripWaypoints.get(wayPoint.getTripId());
         if (markers != null) {
            markers.remove(Long.valueOf(waypointId));
            if (markers.isEmpty()) {
               this.tripWaypoints.remove(Long.valueOf(wayPoint.getTripId()));
            }
         }

         if (this.isEnabled()) {
            this.getMapView().invalidate();
         }
      }

   }

   @Override
   public boolean onLongPress(MotionEvent e) {
      Intrinsics.checkParameterIsNotNull(e, "e");
      boolean didSomething = this.selector.hasMarker();
      this.selector.hide();
      WaypointMarker marker = this.findMarkerAt(e);
      if (marker != null) {
         // Unlike a tap, a long press keeps the marker in the bubble and scrolls the map to its
         // coordinates.
         this.selector.showMarker(marker);
         this.getMapView().scrollToGeoPoint(new GeoPoint(marker.getWayPoint().getLatitude(), marker.getWayPoint().getLongitude()));
         return true;
      }

      return didSomething;
   }

   @Override
   public void onDetach() {
      // Clears both maps but leaves the bubble's selection as it is.
      this.waypointMarkers.clear();
      this.tripWaypoints.clear();
   }

   public final boolean isInfoShown() {
      return this.selector.hasMarker();
   }

   /**
    * Returns true only when a bubble was open and has now been hidden.
    */
   public final boolean hideInfo() {
      boolean didClear = true;
      if (this.isInfoShown()) {
         this.selector.hide();
      } else {
         didClear = false;
      }

      return didClear;
   }

   public WaypointOverlay(MapView map) {
      super(map);
      Intrinsics.checkParameterIsNotNull(map, "map");
      // The map view itself is the ViewGroup that hosts the info bubble.
      this.selector = new InfoBubbleHolder((ViewGroup) map);
      this.scratchPoint = new PointD(0.0D, 0.0D, 3, null);
   }
}
