/*
 * Keeps at most one waypoint info bubble attached to the map view group and tracks which marker it
 * belongs to. showMarker first removes any shown bubble, then attaches the single reused bubble
 * view at the waypoint's coordinates and binds the waypoint's data. hide detaches the bubble and
 * clears the marker.
 */
package com.valsara.geotrack.maps.overlay;

import android.content.Context;
import android.view.ViewGroup;

import com.valsara.geotrack.common.geoid.GeoPoint;
import com.valsara.geotrack.maps.osm.MapView;
import com.valsara.geotrack.maps.widgets.WayPointInfo;
import com.valsara.geotrack.trip.beans.TripWaypoint;

final class InfoBubbleHolder {
    private WaypointMarker marker;
    private final WayPointInfo bubble;
    private final ViewGroup osmMap;

    public final WaypointMarker getMarker() {
        return this.marker;
    }

    public final void showMarker(WaypointMarker mrk) {
        // This must run first, because the same bubble view instance is reused and a view that
        // already has a parent cannot be added again.
        this.hide();
        GeoPoint point = new GeoPoint(mrk.getWayPoint().getLatitude(), mrk.getWayPoint().getLongitude());
        // -2 is WRAP_CONTENT for width and height. The bubble is anchored at the waypoint's
        // latitude and longitude and shifted by the offsets from WayPointInfo.
        MapView.MapLayoutParams params = new MapView.MapLayoutParams(-2, -2, 8, WayPointInfo.offsets.getOffsetX(), WayPointInfo.offsets.getOffsetY(), point);
        this.osmMap.addView(getBubble(this).getView(), (ViewGroup.LayoutParams)params);
        this.marker = mrk;
        WaypointMarker bindMarker = this.marker;
        if(bindMarker != null) {
            TripWaypoint wayPoint = bindMarker.getWayPoint();
            if(wayPoint != null) {
                this.bubble.bind(wayPoint);
            }
        }

    }

    public final boolean hasMarker() {
        return this.marker != null;
    }

    public final void hide() {
        // Detaching is keyed on the marker field, so a second hide call, or one with nothing
        // shown, does nothing.
        if(this.marker != null) {
            this.marker = null;
            this.osmMap.removeView(getBubble(this).getView());
        }

    }

    public static final WayPointInfo getBubble(InfoBubbleHolder holder) {
        return holder.bubble;
    }

    public InfoBubbleHolder(ViewGroup osmMap) {
        super();
        this.osmMap = osmMap;
        Object offsets = WayPointInfo.offsets;
        Context context = this.osmMap.getContext();
        // The bubble is built once from the map's context and reused for every marker shown.
        this.bubble = new WayPointInfo(context);
    }
}
