/*
 * Pairs a trip waypoint with its icon and with the waypoint's position in projected pixel space.
 * That position is computed once, from latitude and longitude, when the marker is built, so an
 * overlay only has to map it to the current view on each draw.
 */
package com.valsara.geotrack.maps.overlay;

import android.graphics.drawable.Drawable;

import com.valsara.geotrack.maps.osm.Projection;
import com.valsara.geotrack.maps.geometry.PointD;
import com.valsara.geotrack.trip.beans.TripWaypoint;

import kotlin.jvm.internal.Intrinsics;

public final class WaypointMarker {

   private final PointD location;

   private final TripWaypoint wayPoint;

   private final Drawable icon;

   public final PointD getLocation() {
      return this.location;
   }

   public final TripWaypoint getWayPoint() {
      return this.wayPoint;
   }

   public final Drawable getIcon() {
      return this.icon;
   }

   public WaypointMarker(TripWaypoint wayPoint, Drawable markIcon) {
      Intrinsics.checkParameterIsNotNull(wayPoint, "wayPoint");
      Intrinsics.checkParameterIsNotNull(markIcon, "markIcon");
      this.wayPoint = wayPoint;
      this.icon = markIcon;
      this.location = Projection.Companion.geoToPixels(this.wayPoint.getLatitude(), this.wayPoint.getLongitude(), null);
   }
}
