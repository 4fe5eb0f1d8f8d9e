package com.valsara.geotrack.trip.cache

/**
 * A record that the caches key by its timestamp (for trips and waypoints, their id).
 */
interface Timestamped {
    val timestamp: Long
}
