package com.valsara.geotrack.tracking.export

import com.valsara.geotrack.common.geoid.TimedGeoPoint
import com.valsara.geotrack.model.beans.TripStats
import com.valsara.geotrack.trip.beans.TripRecord
import com.valsara.geotrack.trip.recorder.TripListener
import com.valsara.geotrack.trip.recorder.TripReader
import java.io.IOException

/**
 * Fills a TripStats from a trip file, one stats segment per file segment. Times are milliseconds
 * since the first point or step of the trip, distances are kilometres covered within the segments
 * up to the point, speeds km/h between a point and the one before it in its segment, and altitudes
 * metres (points without altitude add none).
 */
class TripDataCollector private constructor() : TripListener {
    private val stats = TripStats()
    private var startTime = Long.MIN_VALUE
    private var distance = 0.0
    private var lastPoint: TimedGeoPoint? = null

    private fun elapsed(timestamp: Long): Long {
        if (startTime == Long.MIN_VALUE) startTime = timestamp
        return timestamp - startTime
    }

    override fun nextSegment() {
        stats.reset()
        lastPoint = null
    }

    override fun addPoint(timestamp: Long, latitude: Float, longitude: Float, altitude: Float) {
        val time = elapsed(timestamp)
        val point = TimedGeoPoint(latitude.toDouble(), longitude.toDouble(), timestamp, altitude.toDouble())
        val previous = lastPoint
        lastPoint = point
        if (previous != null) {
            val metres = point.distanceWithAltitude(previous)
            distance += metres
            val duration = timestamp - previous.time
            if (duration > 0) {
                stats.addSpeedPoint((distance / 1000.0).toFloat(), time, (metres * 3600.0 / duration).toFloat())
            }
        }
        if (point.hasAltitude()) {
            stats.addAltitudePoint((distance / 1000.0).toFloat(), time, altitude)
        }
    }

    override fun addSteps(timestamp: Long, steps: Int) {
        stats.addStepPoint(elapsed(timestamp), steps)
    }

    override fun finishSegment() {
        lastPoint = null
    }

    override fun onTripStart(record: TripRecord, steps: Int) {}

    override fun onTripEnd() {}

    override fun isCancelled(): Boolean = false

    override fun getError(): IOException? = null

    companion object FACTORY {
        /**
         * Reads the trip's file; a missing file gives stats without any point.
         */
        fun collect(record: TripRecord): TripStats {
            val collector = TripDataCollector()
            TripReader.INSTANCE.replay(record, 0, collector)
            return collector.stats
        }
    }
}
