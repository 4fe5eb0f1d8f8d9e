/*
 * Keeps the in-memory state a map screen draws from: trip records, their track paths and their
 * waypoints, each held in a sorted map keyed by trip id. At construction it registers a trip
 * listener and a "RecLoc" event handler. It then loads every selected trip in a background
 * coroutine and sets recordingState to true once that pass ends. Later loads go through
 * executeLoadJob, whose loadTrip reads segments and waypoints first and then updates the maps on
 * the main dispatcher, notifying observers through the LiveData fields. onCleared cancels running
 * jobs and undoes the registrations.
 */
package com.valsara.geotrack.maps

import androidx.lifecycle.ViewModel
import com.valsara.annotations.LabeledParam
import com.valsara.annotations.MethodInfo
import com.valsara.cache.Event
import com.valsara.geotrack.common.AppContextHolder
import com.valsara.geotrack.common.Assertions
import com.valsara.geotrack.common.geoid.GeoLocation
import com.valsara.geotrack.maps.tilecache.DrawableProviderKt
import com.valsara.geotrack.trip.TripListener
import com.valsara.geotrack.trip.TripNotifier
import com.valsara.geotrack.trip.TripPrefs
import com.valsara.geotrack.trip.bdd.TripBddManager
import com.valsara.geotrack.trip.bdd.tripBddManager
import com.valsara.geotrack.trip.beans.TripRecord
import com.valsara.geotrack.trip.beans.TripWaypoint
import com.valsara.geotrack.trip.recorder.TripPathCollector
import com.norrifen.livedata.BooleanLiveData
import com.norrifen.livedata.EphemeralLiveData
import com.norrifen.livedata.IdLiveData
import com.norrifen.livedata.IntLiveData
import com.norrifen.threads.assertMainThread
import java.util.TreeMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MapViewModel : ViewModel()
{
    /**
     * The `!!` throws if the application context reference is empty when the view model is
     * created.
     */
    private val tripRepository : TripBddManager = tripBddManager(AppContextHolder.appContextRef.get()!!)
    /**
     * Trip ids are the records' timestamps, so the keys here and in the two maps below are record
     * timestamps.
     */
    private val tripRecords = TreeMap<Long, TripRecord>()
    private val tripMaps = TreeMap<Long, TrackPath>()
    /**
     * A trip has an entry here only while it has at least one loaded waypoint; loadTrip removes
     * the entry when the repository returns none.
     */
    private val tripWaypoints = TreeMap<Long, MutableList<TripWaypoint>>()

    /**
     * Keeps the three maps in step with trip and waypoint changes reported by TripNotifier.
     */
    private val tripListener : TripListener = object : TripListener
    {
        // Set by a trip update; waypoint notifications are ignored until the trip stops
        private var updating = false

        override fun onTripRemoved(tripId: Long)
        {
            // The track path is dropped only when a record was actually stored for that id.
            if (null != tripRecords.remove(tripId))
            {
                tripMaps.remove(tripId)
            }
        }

        // Removes only the first waypoint whose timestamp matches. Observers hear of the removal
        // only after the initial load has finished.
        override fun onTripRangeChanged(waypointTimestamp: Long, tripId: Long)
        {
            val waypoints = tripWaypoints[tripId] ?: return
            val iterator = waypoints.iterator()

            while (iterator.hasNext())
            {
                if (iterator.next().timestamp != waypointTimestamp)
                {
                    continue
                }

                iterator.remove()

                if (recordingState.current)
                {
                    removedTripSignal.setId(waypointTimestamp)
                }

                break
            }
        }

        // Adjusts the favorite counter only for trips with a waypoint list; for example, with 2
        // favorites, a true value makes it 3 and a false value makes it 1.
        override fun onTripSegmentChanged(timestamp: Long, tripId: Long, value: Boolean)
        {
            if (null != tripWaypoints[tripId])
            {
                waypointCounter.add(if (value) +1 else -1)
            }
        }

        // Showing a trip loads it unless a record is already stored. Hiding it un-counts its
        // favorites, removes its waypoints one by one and then drops its record and path.
        override fun onTripFlagChanged(tripId: Long, displayed: Boolean)
        {
            if (displayed)
            {
                val trip = tripBddManager(AppContextHolder.appContextRef.get()!!).getTrip(tripId) ?: return

                if (null == tripRecords[tripId])
                {
                    executeLoadJob(trip)
                }
            }
            else
            {
                // The copy is needed because onTripRangeChanged removes from the live list;
                // iterating that list directly would throw ConcurrentModificationException.
                val waypoints = tripWaypoints[tripId]?.toList()

                if (null != waypoints)
                {
                    for (waypoint in waypoints)
                    {
                        if (waypoint.isFavorite)
                        {
                            onTripSegmentChanged(waypoint.timestamp, tripId, false)
                        }

                        onTripRangeChanged(waypoint.timestamp, tripId)
                    }
                }

                tripWaypoints.remove(tripId)
                onTripRemoved(tripId)
            }
        }

        override fun onTripStopped(tripRecord: TripRecord)
        {
            val tripId = tripRecord.timestamp

            // Ending the current recording clears the recording id, the track and the location
            // flag, so recordLocationU ignores further locations.
            if (recordingTripId == tripId)
            {
                recordingTripId = -1L
                recordingTrack = null
                locationRecorded = false
            }

            updating = false

            // The call returns early only when the initial load is unfinished and the trip is
            // unknown. In every other case the stored record must be this exact instance.
            if (!recordingState.current && null == tripRecords[tripRecord.timestamp])
            {
                return
            }

            // This is an identity check, so an equal but different instance counts as invalid.
            val valid = tripRecords[tripRecord.timestamp] === tripRecord

            if (Assertions.isEnabled())
            {
                if (!valid)
                {
                    throw AssertionError("Record invalid or not found")
                }
            }
            else
            {
                if (!valid)
                {
                    return
                }
            }

            executeLoadJob(tripRecord)
        }

        override fun onWaypointAdded(waypointRecord: TripWaypoint)
        {
            // While an update is in progress, waypoint additions are skipped; the reload after the
            // trip stops picks them up from the repository.
            if (updating)
            {
                return
            }

            val tripId = waypointRecord.tripId

            if (null == tripRecords[tripId])
            {
                return
            }

            tripWaypoints.getOrPut(tripId) { ArrayList() }.add(waypointRecord)

            if (recordingState.current)
            {
                waypointSignal.setValue(waypointRecord)
            }
        }

        override fun onTripUpdated(tripRecord: TripRecord)
        {
            updating = true

            // Only a pending trip that is not yet known is stored here; its path and waypoints
            // come later from the load in onTripStopped.
            if (null == tripRecords[tripRecord.timestamp] && tripRecord.isPending)
            {
                tripRecords[tripRecord.timestamp] = tripRecord
            }
        }

        override fun onTripStarted(tripRecord: TripRecord)
        {
            val tripId = tripRecord.timestamp

            // A repeated start for the trip already being recorded is ignored; any other start
            // requires that no recording id is set.
            if (recordingTripId == tripId)
            {
                return
            }

            Assertions.check(0 > recordingTripId, "A recording is active")
            recordingTripId = tripId

            // Before the initial load ends, the init coroutine loads the recording trip itself.
            if (!recordingState.current)
            {
                return
            }

            executeLoadJob(tripRecord)
        }
    }

    private var recordingTrack : TrackPath? = null
    private var locationRecorded = false
    private var activeMapCount = 0

    /**
     * Stays false until the initial load has finished. Other code uses it as the signal that later
     * loads and notifications may proceed.
     */
    val recordingState = BooleanLiveData(false)
    val loadedTripSignal = IdLiveData(true)
    val locationSignal = IdLiveData(true)
    val recordingSignal = IdLiveData(true)
    val waypointSignal = EphemeralLiveData<TripWaypoint>()
    val removedTripSignal = IdLiveData(true)
    val waypointCounter = IntLiveData(false)

    /**
     * Holds launched load jobs so onCleared can cancel them; each job removes itself on
     * completion.
     */
    private val loadJobs : MutableList<Job> = ArrayList(0)
    /**
     * -1 means no recording; the checks treat any negative value as none.
     */
    private var recordingTripId = -1L

    init
    {
        assertMainThread()
        DrawableProviderKt.drawableProvider(AppContextHolder.appContextRef.get()!!).register()
        TripNotifier.INSTANCE.addListener(tripListener)
        Event.register("RecLoc", this)
        // Restores the recording id saved in preferences, so an interrupted recording is picked up
        // again.
        recordingTripId = TripPrefs.INSTANCE.currentRecordId
        // Declared lateinit so the coroutine body can remove its own job from loadJobs.
        lateinit var loadJob : Job

        loadJob = GlobalScope.launch {
            for (tripId in tripRepository.getSelectedTrips(-1L))
            {
                val trip = tripRepository.getTrip(tripId)

                if (null != trip)
                {
                    // With a null job, loadTrip neither waits nor emits load or waypoint signals.
                    loadTrip(trip, null)
                }
            }

            withContext(Dispatchers.Main) {
                if (0 <= recordingTripId)
                {
                    recordingTrack = tripMaps[recordingTripId]
                    locationRecorded = false
                }

                recordingState.trigger(true)
                loadJobs.remove(loadJob)
                // Reloads the recording trip with a job, so observers now get its signals and
                // path.
                tripRecords[recordingTripId]?.let {
                    executeLoadJob(it)
                }
            }
        }

        loadJobs.add(loadJob)
    }

    private fun executeLoadJob(record : TripRecord)
    {
        loadJobs.add(GlobalScope.launch {
            // Passing its own Job makes loadTrip wait for the initial load, emit signals and then
            // remove the job.
            loadTrip(record, coroutineContext[Job])
        })
    }

    /**
     * Reads the path and the waypoint ids in the calling context, then does all map updates inside
     * withContext(Dispatchers.Main).
     */
    suspend fun loadTrip(record : TripRecord, job : Job?)
    {
        val tripId = record.timestamp
        val path = TripPathCollector.companion.loadSegments(record)
        val waypoints = tripRepository.getWaypointsOfTrip(tripId)
        withContext(Dispatchers.Main) {
            // Jobs started later wait until the initial loading is done
            while (null != job && !recordingState.current)
            {
                delay(10)
            }

            // A first load signals loadedTripSignal; a reload of a known trip signals
            // locationSignal.
            val isNew = tripRecords[tripId] == null
            tripRecords[tripId] = record
            val isRecording = recordingTripId == tripId
            val pathModel = TrackPath(record, path, isRecording)
            tripMaps[tripId] = pathModel

            if (isRecording)
            {
                recordingTrack = pathModel
            }

            if (null != job)
            {
                (if (isNew) { loadedTripSignal } else { locationSignal })
                    .setId(tripId)
            }

            if (waypoints.isNotEmpty())
            {
                val waypointsList = tripWaypoints.getOrPut(tripId) { ArrayList(waypoints.size) }
                var selectedCount = 0

                // The values are waypoint ids (timestamps); ids already in the list are skipped,
                // so a reload adds only new waypoints.
                for (waypointIdx in waypoints)
                {
                    val existingWaypoint = waypointsList.firstOrNull { it.timestamp == waypointIdx }

                    if (null == existingWaypoint)
                    {
                        val waypoint = tripRepository.getWaypoint(waypointIdx)

                        if (null != waypoint)
                        {
                            waypointsList.add(waypoint)

                            if (null != job)
                            {
                                waypointSignal.setValue(waypoint)
                            }

                            if (waypoint.isFavorite)
                            {
                                selectedCount++
                            }
                        }
                    }
                }

                // Only newly added favorites count. For example, with 3 ids, 1 already present and
                // 2 added, of which 1 is a favorite, the counter rises by 1.
                waypointCounter.add(selectedCount)
            }
            else
            {
                tripWaypoints.remove(tripId)
            }

            if (null != job)
            {
                loadJobs.remove(job)
            }
        }
    }

    /**
     * Counts attached maps; the code allows at most one active at a time. Activation after the
     * initial load reloads the recording trip to refresh its path.
     */
    fun setActive(active : Boolean)
    {
        if (active)
        {
            ++activeMapCount
            val valid = 1 == activeMapCount

            if (Assertions.isEnabled())
            {
                if (!valid)
                {
                    throw AssertionError("Too much active maps")
                }
            }
            else
            {
                if (!valid)
                {
                    return
                }
            }

            if (!recordingState.current)
            {
                return
            }

            tripRecords[recordingTripId]?.let {
                executeLoadJob(it)
            }
        }
        else
        {
            // Without assertions, an extra deactivation clamps the count at 0.
            --activeMapCount

            val valid = 0 <= activeMapCount

            if (Assertions.isEnabled())
            {
                if (!valid)
                {
                    throw AssertionError("Too much map deactivation")
                }
            }
            else
            {
                if (!valid)
                {
                    activeMapCount = 0
                }
            }
        }
    }

    fun getTripMap(tripId : Long) : TrackPath?
    {
        return tripMaps[tripId]
    }

    fun getTripInfo(tripId : Long) : MarkerIcons?
    {
        return tripMaps[tripId]?.pathModel
    }

    /**
     * The ids come out in ascending order because tripRecords is a TreeMap.
     */
    fun getTripIds() : LongArray
    {
        return tripRecords.keys.toLongArray()
    }

    fun getWaypointIds(tripId : Long) : LongArray
    {
        val waypointsList = tripWaypoints[tripId]
        // Returns an empty array when the trip has no waypoint list.
        val waypoints = LongArray(waypointsList?.size ?: 0)

        if (null != waypointsList)
        {
            for (i in waypoints.indices)
            {
                waypoints[i] = waypointsList[i].timestamp
            }
        }

        return waypoints
    }

    /**
     * Returns the live list, so changes made here are seen by the view model.
     */
    fun getWaypoints(tripId : Long) : MutableList<TripWaypoint>?
    {
        return tripWaypoints[tripId]
    }

    override fun onCleared()
    {
        super.onCleared()
        DrawableProviderKt.drawableProvider(AppContextHolder.appContextRef.get()!!).unregister()

        // Jobs that have already finished are skipped; the list is then cleared.
        for (job in loadJobs)
        {
            if (!job.isActive)
            {
                continue
            }

            job.cancel()
        }

        loadJobs.clear()
        Event.unregister("RecLoc", null, this)
        TripNotifier.INSTANCE.removeListener(tripListener)
    }

    /**
     * Invoked through the "RecLoc" event registered in init.
     */
    @MethodInfo(names = ["RecLoc"])
    fun recordLocationU(@LabeledParam("location") locationW : GeoLocation?)
    {
        val location = locationW

        // A rejected location resets locationRecorded, so the next accepted point is added with a
        // true flag.
        if (null == location || 0 > recordingTripId || !recordingState.current)
        {
            locationRecorded = false
            return
        }

        val track = recordingTrack

        if (null == track)
        {
            return
        }

        // The flag is true for the first point after a gap or a restart and false for each
        // following point.
        track.addLocation(location, !locationRecorded)
        locationRecorded = true
        locationSignal.setId(recordingTripId)
    }
}
