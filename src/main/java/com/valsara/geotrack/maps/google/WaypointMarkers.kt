package com.valsara.geotrack.maps.google

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.valsara.geotrack.maps.MarkerIcons
import com.valsara.geotrack.maps.bitmaps.MarkerIconCache
import com.valsara.geotrack.trip.beans.TripWaypoint
import java.util.TreeMap

/**
 * Class for managing Google Maps Markers related to waypoints.
 *
 * @param googleMap Google Map handle.
 */
internal class WaypointMarkers(private val googleMap: GoogleMap) {
    companion object {
        /**
         * Places the marker at the waypoint's coordinates with the given icon; the other options
         * come from the waypoint's name and note.
         */
        private fun buildMarkerOptions(waypoint: TripWaypoint, icon: BitmapDescriptor): MarkerOptions {
            return MarkerOptions() //
                .position(LatLng(waypoint.latitude, waypoint.longitude))
                .draggable(false)
                .anchor(0.5f, 0.90625f)
                .icon(icon)
                .title(waypoint.name)
                .snippet(waypoint.note)
                .infoWindowAnchor(0.7f, 0.2f)
        }
    }

    /**
     * Markers by waypoint id; each marker holds its waypoint bean in Marker.tag.
     */
    private val markersById = TreeMap<Long, Marker>()
    // Waypoint ids grouped by trip id.
    private val idsByTrip = TreeMap<Long, MutableList<Long>>()


    /**
     * Determine the nearest marker within the location radius around the location.
     *
     * @param cLatLng center point of radius.
     * @return Nearest marker in radius else null.
     */
    fun findNearestMarker(cLatLng: LatLng): Marker? {
        // Read the projection once so that every marker is compared in the same screen
        // coordinates.
        val projection = googleMap.projection

        val cPoint = projection.toScreenLocation(cLatLng)

        var nearestDistance: Long = Long.MAX_VALUE
        var nearest: Marker? = null

        // Iterates in ascending id order, and the strict comparisons keep the earlier marker, so
        // on a tie the lowest id wins.
        markersById.values.forEach { marker ->
            val markerPoint = projection.toScreenLocation(marker.position)
            val xDistance = cPoint.x - markerPoint.x
            val yDistance = cPoint.y - markerPoint.y
            // Squared pixel distance, computed in Long so large screen offsets cannot overflow
            // Int. For example, dx 3 and dy 4 give 25. TracksUtils.locationRadius is compared
            // against this squared value.
            val distance = xDistance.toLong() * xDistance + yDistance.toLong() * yDistance
            if (distance < MarkerIconCache.instance.locationRadius && distance < nearestDistance) {
                nearestDistance = distance
                nearest = marker
            }
        }

        return nearest
    }

    fun addWaypoint(waypointRecord: TripWaypoint, icons: MarkerIcons) {
        // A waypoint added again replaces its marker and its id.
        removeWaypoint(waypointRecord.timestamp)
        val marker = googleMap.addMarker(
            buildMarkerOptions(waypointRecord, icons.waypointMarker2)
        )

        // removeWaypoint reads the trip id back from this tag.
        marker.tag = waypointRecord

        (markersById)[waypointRecord.timestamp] = marker

        idsByTrip.getOrPut(waypointRecord.tripId) {
            mutableListOf()
        }.add(waypointRecord.timestamp)
    }

    fun getWaypointIdsForTrip(tripId: Long): LongArray {
        // Returns ids in insertion order, or an empty array for a trip with no waypoints.
        return idsByTrip[tripId]?.toLongArray() ?: longArrayOf()
    }

    fun removeWaypoint(id: Long) {
        // An unknown id is ignored.
        val marker = markersById.remove(id) ?: return
        val waypoint = marker.tag as TripWaypoint
        marker.remove()
        idsByTrip[waypoint.tripId]?.let {
            it.remove(id)
            // Drop emptied lists so idsByTrip only holds trips that still have waypoints.
            if (it.isEmpty()) {
                idsByTrip.remove(waypoint.tripId)
            }
        }
    }
}
