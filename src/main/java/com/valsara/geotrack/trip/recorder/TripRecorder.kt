package com.valsara.geotrack.trip.recorder

import com.valsara.geotrack.common.AppContextHolder
import com.valsara.geotrack.common.Assertions
import com.valsara.geotrack.common.geoid.GeoLocation
import com.valsara.geotrack.trip.TripNotifier
import com.valsara.geotrack.trip.TripPrefs
import com.valsara.geotrack.trip.bdd.TripBddManager
import com.valsara.geotrack.trip.bdd.tripBddManager
import com.valsara.geotrack.trip.beans.TripRecord
import com.valsara.gpx.GpxIo
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.Dispatchers

/**
 * Records location and step events for a single trip to a file and database.
 * Call [startTripLocal] (or [startTripAsync]) when a recording session
 * begins and [endTripLocal] (or [endTripAsync]) when it ends.  Use
 * [markStationary] / [markMoving] to insert segment boundaries.
 */
class TripRecorder(private val persist: Boolean, preciseMode: Boolean) {

    private val tripStore: TripBddManager = tripBddManager(
        AppContextHolder.appContextRef.get()!!
    )

    /** The trip being recorded, or null when idle. */
    @Volatile
    var currentTrip: TripRecord? = null
        private set
    private var writer: DataOutputStream? = null
    private var stationary = false
    @Volatile private var paused = false
    private var durationMs = 0L
    private var distance = 0f
    private var stepCount = 0
    private var pointCount = 0
    private var lastLocation: GeoLocation? = null
    private var timer: Timer? = null
    private var lastFlushTime = 0L
    private var needsSegmentStart = true
    private var minX = Float.POSITIVE_INFINITY
    private var maxX = Float.NEGATIVE_INFINITY
    private var minY = Float.POSITIVE_INFINITY
    private var maxY = Float.NEGATIVE_INFINITY
    private var startTime = Long.MAX_VALUE
    private var endTime = Long.MIN_VALUE
    private var segmentStart = Long.MAX_VALUE
    private var segmentEnd = Long.MIN_VALUE
    private var lastLocationTime = Long.MIN_VALUE
    private var lastStepTime = Long.MIN_VALUE
    /**
     * minDistance is volatile because setPreciseMode is not synchronized but addLocation reads it
     * under the lock.
     */
    @Volatile private var minDistance = 10

    /** Returns the ID of the currently-recording trip (or -1 when idle). */
    val tripId: Long get() = currentTrip?.timestamp ?: -1L

    init {
        setPreciseMode(preciseMode)
    }

    /**
     * Periodic task that updates the trip's end timestamp.  The actual
     * flush to disk is throttled by [lastFlushTime] inside [saveRecord].
     */
    private inner class RecordUpdateTask : TimerTask() {
        override fun run() {
            val now = System.currentTimeMillis()
            // The timer only moves endTime forward. Its save is unforced, so it is throttled.
            synchronized(this@TripRecorder) {
                if (now > endTime) {
                    endTime = now
                    currentTrip?.let { saveRecord(it, false) }
                }
            }
        }
    }

    /**
     * Toggles "precise mode" for GPS recording, which changes the
     * minimum distance between recorded points from 10 m to 2 m.
     */
    fun setPreciseMode(precise: Boolean) {
        // Precise mode records points 2 m apart; otherwise the gap is 10 m.
        minDistance = if (precise) 2 else 10
    }

    /** True while recording is paused; new points and steps are not recorded. */
    val isPaused: Boolean
        get() = paused

    /**
     * Copies the running statistics into [record].  When [persist] is set,
     * the record is also written to [tripStore]: when [force] is false the
     * update is throttled to once per second; when true (used at segment
     * boundaries) the write happens immediately.
     */
    @Synchronized
    private fun saveRecord(record: TripRecord, force: Boolean) {
        if (startTime < endTime) {
            // duration is in whole seconds. It is left at its previous value until endTime passes
            // startTime.
            record.duration = ((endTime - startTime) / 1000L).toInt()
        }
        // pointCount holds durationMs in whole seconds, and resumeTrip multiplies it back. 2 500
        // ms is stored as 2 and restored as 2 000 ms.
        record.pointCount = (durationMs / 1000L).toInt()
        // speed holds distance in kilometres, so 1 500 m is stored as 1.5. resumeTrip multiplies
        // it back by 1000.
        record.speed = distance / 1000.0f
        record.calories = stepCount
        // A bound still at its initial value means no point was recorded, so NaN is stored
        // instead. latitude, longitude, altitude and accuracy hold minX, maxX, minY and maxY.
        record.latitude = if (minX == Float.POSITIVE_INFINITY) Float.NaN else minX
        record.longitude = if (maxX == Float.NEGATIVE_INFINITY) Float.NaN else maxX
        record.altitude = if (minY == Float.POSITIVE_INFINITY) Float.NaN else minY
        record.accuracy = if (maxY == Float.NEGATIVE_INFINITY) Float.NaN else maxY
        record.visits = pointCount

        if (persist) {
            val now = System.currentTimeMillis()
            // lastFlushTime is the earliest time the next unforced write may happen. A flush at 10
            // 000 ms blocks unforced writes until 11 000 ms; forced saves ignore this.
            if (force || now >= lastFlushTime) {
                lastFlushTime = now + 1000L
                writer?.flush()
                tripStore.updateTrip(record)
            }
        }
    }

    /** Wrapper around [saveRecord] that uses [currentTrip] if set. */
    private fun flushCurrent(force: Boolean) {
        currentTrip?.let { saveRecord(it, force) }
    }

    /**
     * Opens a new trip file for this recording session and inserts the
     * parent database row.  Returns the new [TripRecord], or null if a trip
     * is already open and assertions are disabled.
     */
    @Synchronized
    private fun startNewTrip(): TripRecord? {
        if (writer != null) {
            if (Assertions.isEnabled()) throw AssertionError("Trip file already opened")
            return null
        }
        if (currentTrip != null) {
            if (Assertions.isEnabled()) throw AssertionError("Current trip already set")
            return null
        }

        val record = TripRecord().also { currentTrip = it }
        setPaused(false)
        stationary = false
        needsSegmentStart = true
        durationMs = 0L
        distance = 0.0f
        stepCount = 0
        minX = Float.POSITIVE_INFINITY
        maxX = Float.NEGATIVE_INFINITY
        minY = Float.POSITIVE_INFINITY
        maxY = Float.NEGATIVE_INFINITY
        pointCount = 0
        lastLocation = null
        startTime = record.timestamp2
        endTime = Long.MIN_VALUE
        segmentStart = Long.MAX_VALUE
        segmentEnd = Long.MIN_VALUE
        lastLocationTime = Long.MIN_VALUE
        lastStepTime = Long.MIN_VALUE

        return try {
            tripStore.insertTrip(record)
            val file = tripFile(record.timestamp)
            if (file.exists()) file.delete()
            val dos = DataOutputStream(FileOutputStream(file))
            writer = dos
            // This leading byte is written once per file. resumeTrip appends after it.
            dos.writeByte(1)
            record
        } catch (e: IOException) {
            GpxIo.INSTANCE.closeQuietly(writer)
            writer = null
            currentTrip?.let {
                tripStore.deleteTrip(it.timestamp)
                tripFile(it.timestamp).delete()
                currentTrip = null
            }
            throw e
        }
    }

    /**
     * Appends a step event to the trip file.  Steps count toward
     * [stepCount]; they are ignored while paused or when [time] is earlier
     * than the last step event's time.
     */
    @Synchronized
    fun addSteps(steps: Int, time: Long) {
        if (paused) return
        Assertions.check(writer != null, "Trip file not opened")
        val out = writer ?: return
        // Out-of-order steps are dropped, but an equal timestamp is accepted.
        if (time < lastStepTime) return
        lastStepTime = time
        if (time < startTime) startTime = time
        if (time > endTime) endTime = time
        stepCount += steps
        out.writeByte(3)
        out.writeLong(time)
        out.writeInt(steps)
        // writer and currentTrip are set and cleared together under this lock, so a non-null
        // writer implies a current trip.
        saveRecord(currentTrip!!, false)
    }

    /**
     * Appends a location event to the trip file.  Updates [durationMs],
     * [distance], and the per-trip bounding box statistics.  Points are only
     * written while not paused and after [markStationary]; with [persist],
     * points closer to the previous one than the minimum distance are
     * skipped.  Locations that jump backwards in time are ignored.
     */
    @Synchronized
    @Throws(IOException::class)
    fun addLocation(location: GeoLocation) {
        Assertions.check(writer != null, "Trip file not opened")
        val out = writer ?: return
        val time = location.time
        // This runs before the pause check, so the time bounds advance even for points that are
        // not written.
        if (time < lastLocationTime) return
        lastLocationTime = time

        if (time < startTime) startTime = time
        if (time > endTime) endTime = time

        // Points are written only between markStationary and markMoving, and never while paused.
        if (paused || !stationary) return

        val lastLoc = lastLocation
        var inc = 0.0
        if (lastLoc != null) {
            inc = location.distanceWithAltitude(lastLoc)
            val locAccuracy = if (location.hasAccuracy()) location.accuracy.toInt() else minDistance
            // Only in persist mode, a point is skipped when closer than the smaller of minDistance
            // and its accuracy. With minDistance 10 and accuracy 4, moves under 4 m are dropped. A
            // skipped point leaves lastLocation unchanged, so distance is measured from the last
            // written point.
            if (persist && inc < minOf(minDistance, locAccuracy)) return
        }

        // Event types: 1 = segment start, 2 = location, 3 = steps
        if (needsSegmentStart) {
            out.writeByte(1)
        }
        out.writeByte(2)
        out.writeLong(time)
        val x = location.latitude.toFloat()
        out.writeFloat(x)
        val y = location.longitude.toFloat()
        out.writeFloat(y)
        // NaN in the file marks a missing altitude.
        val altitude = if (location.hasAltitude()) location.altitude.toFloat() else Float.NaN
        out.writeFloat(altitude)
        if (persist) out.flush()

        needsSegmentStart = false
        pointCount++
        distance += inc.toFloat()
        lastLocation = location
        if (time < segmentStart) segmentStart = time
        // Only the span this point adds to its segment counts toward the moving time.
        val previousEnd = if (segmentEnd < segmentStart) segmentStart else segmentEnd
        if (time > segmentEnd) segmentEnd = time
        durationMs += segmentEnd - previousEnd

        if (x < minX) minX = x
        if (x > maxX) maxX = x
        if (y < minY) minY = y
        if (y > maxY) maxY = y

        saveRecord(currentTrip!!, false)
    }

    /** Sets the service-wide pause flag. */
    @Synchronized
    fun setPaused(paused: Boolean) {
        // This is a no-op when the flag is unchanged, so prefs and segment markers change only on
        // transitions.
        if (this.paused == paused) return
        this.paused = paused
        TripPrefs.INSTANCE.setServicePaused(paused)
        // Pausing ends the open segment with a forced save, and unpausing opens a new one.
        if (paused) markMoving() else markStationary()
    }

    /**
     * Resumes a trip that was killed mid-recording by repairing the
     * trip file and reopening it for append.  Restores all the running
     * statistics from the persisted record and starts the periodic
     * [RecordUpdateTask] timer.
     */
    @Synchronized
    fun resumeTrip(startPaused: Boolean, tripId: Long) {
        if (writer != null) {
            if (Assertions.isEnabled()) throw AssertionError("Trip file already opened")
            return
        }
        if (currentTrip != null) {
            if (Assertions.isEnabled()) throw AssertionError("Current trip already set")
            return
        }
        val record = tripStore.getTrip(tripId) ?: return

        setPaused(startPaused)
        stationary = false
        needsSegmentStart = true
        // These lines invert the unit conversions in saveRecord.
        durationMs = record.pointCount.toLong() * 1000L
        distance = record.speed * 1000.0f
        stepCount = record.calories
        val lon = record.latitude
        if (!java.lang.Float.isNaN(lon)) minX = lon
        val maxLon = record.longitude
        if (!java.lang.Float.isNaN(maxLon)) maxX = maxLon
        val minAlt = record.altitude
        if (!java.lang.Float.isNaN(minAlt)) minY = minAlt
        val maxAlt = record.accuracy
        if (!java.lang.Float.isNaN(maxAlt)) maxY = maxAlt
        pointCount = record.visits
        lastLocation = null
        startTime = record.timestamp2
        // endTime is rebuilt from the whole-second duration, so sub-second precision is lost.
        endTime = startTime + record.duration.toLong() * 1000L
        segmentStart = Long.MAX_VALUE
        segmentEnd = Long.MIN_VALUE
        lastLocationTime = Long.MIN_VALUE
        lastStepTime = Long.MIN_VALUE

        val file = tripFile(tripId)
        // Without a file, or if repair fails, writer and currentTrip stay null and no trip is
        // resumed.
        if (!file.exists()) {
            return
        }
        val recovery = TripRecovery(file)
        if (!recovery.repairFile()) {
            return
        }
        val loc = recovery.location
        if (loc != null) {
            lastLocation = loc
        }

        try {
            // The file is opened in append mode so the repaired content is kept.
            writer = DataOutputStream(FileOutputStream(file, true))
        } catch (e: IOException) {
            GpxIo.INSTANCE.closeQuietly(writer)
            writer = null
            throw e
        }

        currentTrip = record
        // A new segment opens unless the trip starts paused. The next point then begins with a
        // segment-start byte.
        if (!paused) markStationary()
        // The first tick comes one second after start, then every second.
        timer = Timer("RecUpdater").also { it.schedule(RecordUpdateTask(), 1000L, 1000L) }
        TripNotifier.INSTANCE.notifyTripStarted(record)
    }

    /**
     * Starts a new trip without the periodic update timer and fires a
     * [TripNotifier.INSTANCE.notifyTripUpdated] callback from a coroutine.
     */
    fun startTripAsync() {
        val record = startNewTrip()
        if (record != null) {
            // No timer is started here, so endTime advances only from step and location events.
            GlobalScope.async(Dispatchers.Main) {
                TripNotifier.INSTANCE.notifyTripUpdated(record)
            }
        }
    }

    /**
     * Synchronous variant of [startTripAsync]; starts the periodic
     * update timer and notifies listeners immediately.
     */
    fun startTripLocal() {
        startNewTrip()?.let { record ->
            timer = Timer("RecUpdater").also { it.schedule(RecordUpdateTask(), 1000L, 1000L) }
            TripNotifier.INSTANCE.notifyTripStarted(record)
        }
    }

    /** Starts a new segment; subsequent location events are written to the trip file. */
    @Synchronized
    fun markStationary() {
        Assertions.check(writer != null, "Trip file not opened")
        if (stationary || paused) return
        stationary = true
        needsSegmentStart = true
        segmentStart = Long.MAX_VALUE
        segmentEnd = Long.MIN_VALUE
    }

    /** Ends the current segment and saves the record immediately. */
    @Synchronized
    fun markMoving() {
        if (!stationary) return
        stationary = false
        needsSegmentStart = true
        flushCurrent(true)
    }

    /** Asynchronous variant of [endTripLocal]. */
    fun endTripAsync() {
        stopTrip()?.let { record ->
            GlobalScope.async(Dispatchers.Main) {
                TripNotifier.INSTANCE.notifyTripStopped(record)
            }
        }
    }

    /** Synchronous variant of [endTripAsync]. */
    fun endTripLocal() {
        stopTrip()?.let { TripNotifier.INSTANCE.notifyTripStopped(it) }
    }

    /**
     * Finalizes the trip file, cancels the [RecordUpdateTask] timer, and
     * clears [currentTrip].  Returns the final [TripRecord] or null
     * when no trip was active.
     */
    @Synchronized
    fun stopTrip(): TripRecord? {
        if (writer == null) {
            if (Assertions.isEnabled()) throw AssertionError("Trip file not opened")
            return null
        }
        if (currentTrip == null) {
            if (Assertions.isEnabled()) throw AssertionError("Current trip not set")
            return null
        }
        // markMoving forces a save of any open segment before the writer is dropped.
        markMoving()
        writer?.close()
        writer = null
        timer?.cancel()
        timer = null
        val trip = currentTrip!!
        currentTrip = null
        saveRecord(trip, true)
        // Without persist, saveRecord never writes to tripStore, so the final record is written
        // only here.
        if (!persist) {
            tripStore.updateTrip(trip)
        }
        return trip
    }

    companion object TripFiles {
        /**
         * Trip files live in the external directory, one per trip id.
         */
        fun tripFile(id: Long): File = File(AppContextHolder.companion.externalDir, "trip$id")
    }
}
