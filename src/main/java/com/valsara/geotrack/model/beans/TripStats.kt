/*
 * Collects per-trip chart points for speed, altitude and steps, and keeps running aggregates
 * alongside them. `reset` opens a new segment in each of the three lists, and the `add*Point`
 * methods append to the current segment, so `reset` must be called before the first point is
 * added. Separate segments let the charts show gaps between recording sessions. The lazy `speeds`,
 * `altitudes` and `steps` views strip empty segments the first time they are read.
 */
package com.valsara.geotrack.model.beans

import com.valsara.geotrack.common.Assertions

class TripStats {
    // Data
    // Nested data lists are used since there is a possible gap between two
    // recording sessions, therefore we need to plot separate strings for each segment.
    val speedLists = ArrayList<ArrayList<StatPoint>>()
    val altitudeLists = ArrayList<ArrayList<StatPoint>>()
    val stepLists = ArrayList<ArrayList<StatPoint>>()

    // Min and max values
    var minAltitude = Double.MAX_VALUE
        private set
    var maxAltitude = -Double.MAX_VALUE
        private set
    var maxSpeed = Double.MIN_VALUE
        private set

    // Altitude change
    var ascent = 0.0
        private set
    var descent = 0.0
        private set

    // Other stats
    private var speedSum = 0.0
    private var speedCount = 0

    /**
     * This is the mean of every speed point across all segments, and 0.0 when no speed has been
     * added.
     */
    val averageSpeed: Double
        get() = if (speedCount == 0) {
            0.0
        } else speedSum / speedCount

    /**
     * The lazy value is computed on first read. It removes empty segments from `speedLists` in
     * place and then returns that same list, so segments added later show through, but later empty
     * ones are not removed.
     */
    val speeds: List<List<StatPoint>> by lazy {
        // Remove all empty elements
        removeEmptySegments(speedLists)
    }

    val altitudes: List<List<StatPoint>> by lazy {
        // Remove all empty elements
        removeEmptySegments(altitudeLists)
    }

    val steps: List<List<StatPoint>> by lazy {
        // Remove all empty elements
        removeEmptySegments(stepLists)
    }

    /**
     * These point to the newest segment in the matching list. They stay null until `reset` runs.
     */
    private var speedPoints: MutableList<StatPoint>? = null
    private var altitudePoints: MutableList<StatPoint>? = null
    private var stepPoints: MutableList<StatPoint>? = null

    private fun removeEmptySegments(list: MutableList<out List<StatPoint>>): List<List<StatPoint>> {
        val it = list.iterator()
        while (it.hasNext()) {
            val subList = it.next()
            if (subList.isEmpty())
                it.remove()
        }
        return list
    }

    fun addSpeedPoint(distance: Float, timestamp: Long, speed: Float) {
        if (Assertions.isEnabled()) {
            // Calling this before `reset` throws when assertions are enabled. Otherwise the point
            // is dropped.
            if (speedPoints == null) throw AssertionError("BUG")
        } else if (speedPoints == null) {
            return
        }
        val s = speed.toDouble()
        if (s > maxSpeed) {
            maxSpeed = s
        }

        speedSum += s
        ++speedCount

        speedPoints!!.add(StatPoint(distance, timestamp, speed))
    }

    fun addStepPoint(timestamp: Long, step: Int) {
        if (Assertions.isEnabled()) {
            if (stepPoints == null) throw AssertionError("BUG")
        } else if (stepPoints == null) {
            return
        }

        // TODO Maybe we can compute if there was a walk or a break
        stepPoints!!.add(StatPoint(Float.MIN_VALUE, timestamp, step.toFloat()))
    }

    fun addAltitudePoint(distance: Float, timestamp: Long, altitude: Float) {
        if (Assertions.isEnabled()) {
            if (altitudePoints == null) throw AssertionError("BUG")
        } else if (altitudePoints == null) {
            return
        }

        // Adjust min and max
        val a = altitude.toDouble()
        if (a > maxAltitude) {
            maxAltitude = a
        }
        if (a < minAltitude) {
            minAltitude = a
        }

        // Update ascent/descent
        val lastPos = altitudePoints!!.size
        altitudePoints!!.add(StatPoint(distance, timestamp, altitude))
        if (lastPos > 0) {
            val diff = altitude - altitudePoints!![lastPos - 1].value
            if (diff > 0) {
                ascent += diff.toDouble()
            } else {
                descent -= diff.toDouble()
            }
        }
    }

    /**
     * Each call appends a fresh empty segment to every list, including when the previous segment
     * is still empty.
     */
    fun reset() {
        speedPoints = ArrayList()
        speedLists.add(speedPoints as ArrayList<StatPoint>)

        altitudePoints = ArrayList()
        altitudeLists.add(altitudePoints as ArrayList<StatPoint>)

        stepPoints = ArrayList()
        stepLists.add(stepPoints as ArrayList<StatPoint>)
    }

    class StatPoint(val distance: Float, val time: Long, val value: Float)
}
