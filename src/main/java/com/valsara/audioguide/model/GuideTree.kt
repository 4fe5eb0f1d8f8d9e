/*
 * Builds a spatial index over trip waypoints and answers nearby-waypoint queries against it. The
 * constructor splits any set of 16 or more waypoints into four quadrants around the centre of
 * their bounding box and recurses. As a result, only leaves hold waypoints, while inner nodes hold
 * bounds and up to four children. collectNeighbors walks from the root down the single quadrant
 * containing the query point. At that leaf it appends the waypoints whose distance is under 10.0.
 */
package com.valsara.audioguide.model

import com.valsara.geotrack.common.geoid.BoundingBox
import com.valsara.geotrack.common.geoid.TimedGeoPoint
import com.valsara.geotrack.trip.beans.TripWaypoint

class GuideTree(guidePoints: Array<TripWaypoint>) {
    /**
     * Each node has exactly one of bounds and points non-null: bounds is set on inner nodes,
     * points on leaves.
     */
    private var bounds: BoundingBox? = null
    private var points: Array<TripWaypoint>? = null
    /**
     * A child stays null when no waypoint fell into its quadrant, and queries routed there collect
     * nothing.
     */
    private var northWest: GuideTree? = null
    private var northEast: GuideTree? = null
    private var southEast: GuideTree? = null
    private var southWest: GuideTree? = null

    init {
        // An empty array also becomes a leaf, so guidePoints[0] is read only when there are at
        // least 16 waypoints.
        if (guidePoints.size < 16) {
            points = guidePoints
        } else {
            var box = BoundingBox(guidePoints[0].latitude, guidePoints[0].longitude)
            for (b in guidePoints) {
                box = box.extend(b.latitude, b.longitude)
            }
            bounds = box
            val nw: MutableList<TripWaypoint> = mutableListOf()
            val ne: MutableList<TripWaypoint> = mutableListOf()
            val se: MutableList<TripWaypoint> = mutableListOf()
            val sw: MutableList<TripWaypoint> = mutableListOf()
            val point = box.center
            val pointLat = point.latitude
            val pointLon = point.longitude
            // Points close to the centre lines go into every adjacent quadrant
            for (b in guidePoints) {
                // Each test applies the margin on the far side of a centre line. A waypoint
                // exactly at the centre therefore lands in all four lists. One at the centre
                // latitude but east of the margin goes into ne and se.
                if (b.latitude >= pointLat - 0.000001567855942887398) {
                    if (b.longitude <= pointLon + 0.000001567855942887398) {
                        nw.add(b)
                    }
                    if (b.longitude >= pointLon - 0.000001567855942887398) {
                        ne.add(b)
                    }
                }
                if (b.latitude <= pointLat + 0.000001567855942887398) {
                    if (b.longitude >= pointLon - 0.000001567855942887398) {
                        se.add(b)
                    }
                    if (b.longitude <= pointLon + 0.000001567855942887398) {
                        sw.add(b)
                    }
                }
            }
            if (nw.isNotEmpty()) {
                northWest = GuideTree(nw.toTypedArray())
            }
            if (ne.isNotEmpty()) {
                northEast = GuideTree(ne.toTypedArray())
            }
            if (se.isNotEmpty()) {
                southEast = GuideTree(se.toTypedArray())
            }
            if (sw.isNotEmpty()) {
                southWest = GuideTree(sw.toTypedArray())
            }
        }
    }

    private fun collectWithin(point: TimedGeoPoint, list: MutableList<TripWaypoint>) {
        // The add is synchronized on the list itself, so callers that share one list and lock on
        // it can fill it from several threads.
        points?.forEach { b ->
            if (point.distanceTo(b) < 10.0) {
                synchronized(list) {
                    list.add(b)
                }
            }
        }
    }

    fun collectNeighbors(point: TimedGeoPoint, neighbor: MutableList<TripWaypoint>) {
        // Each call ends in at most one leaf, so a waypoint copied into several quadrants is not
        // collected twice.
        if (points != null) {
            collectWithin(point, neighbor)
        } else {
            bounds?.let { b ->
                val c = b.center
                // Ties go north on the centre latitude and west on the centre longitude, so a
                // query exactly at the centre picks northWest.
                val child: GuideTree? = if (point.latitude >= c.latitude) {
                    if (point.longitude <= c.longitude) {
                        northWest
                    } else {
                        northEast
                    }
                } else {
                    if (point.longitude > c.longitude) {
                        southEast
                    } else {
                        southWest
                    }
                }
                // Only this one leaf is searched, so a waypoint in range but beyond the margin
                // across a centre line is not collected.
                child?.collectNeighbors(point, neighbor)
            }
        }
    }

    companion object
}
