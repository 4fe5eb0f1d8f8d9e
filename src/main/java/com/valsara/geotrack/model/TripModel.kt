/*
 * Keeps two shared counters in step with trip events: the total number of trips and the number of
 * selected trips. The constructor registers the instance with `TripNotifier` and seeds both
 * counters from the database on a background coroutine, then publishes them on the main thread.
 * After that, each listener callback adjusts the counters by ±1 instead of recounting.
 * `recordingTripId` and `loadingTripId` track the trip being recorded and the trip being loaded,
 * so the selection count can leave them out. `unregister` must be called to detach the instance
 * from the notifier.
 */
package com.valsara.geotrack.model

import android.widget.Toast
import com.valsara.geotrack.R
import com.valsara.geotrack.application.AppApplication
import com.valsara.geotrack.common.AppContextHolder
import com.valsara.geotrack.common.Assertions
import com.valsara.geotrack.common.geoid.GeoLocation
import com.valsara.geotrack.maps.notes.MapWaypointUpdater
import com.valsara.geotrack.util.MapThumbUtils
import com.valsara.geotrack.trip.TripListener
import com.valsara.geotrack.trip.TripNotifier
import com.valsara.geotrack.trip.TripPrefs
import com.valsara.geotrack.trip.bdd.tripBddManager
import com.valsara.geotrack.trip.beans.TripRecord
import com.valsara.geotrack.trip.beans.TripWaypoint
import com.valsara.geotrack.trip.recorder.TripRecorder
import com.norrifen.livedata.IntLiveData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TripModel(totalTripsCount: IntLiveData, selectedTripsCount: IntLiveData)
    : TripListener {

    private val totalTrips = totalTripsCount
    private val selectedTrips: IntLiveData = selectedTripsCount


    /**
     * Timestamp of the trip being recorded, or -1 when none. It is set by `onTripStarted` and
     * cleared by `onTripStopped`.
     */
    private var recordingTripId = -1L

    /**
     * Timestamp of the trip being loaded, or -1 when none. It is set by `onTripUpdated` and
     * cleared by `onTripStopped`.
     */
    private var loadingTripId = -1L

    private var needsRefresh = true

    init {
        TripNotifier.INSTANCE.addListener(this)

        // Refresh current trip count
        val bdd = tripBddManager(AppContextHolder.appContextRef.get()!!)
        // The flag is cleared before the coroutine launches, so this loop body runs once during
        // construction. Later callbacks that set `needsRefresh` do not start it again.
        while (needsRefresh) {
            needsRefresh = false
            GlobalScope.launch {
                val nbTrips = bdd.countAllTrips()
                var nbSelectedTrips = bdd.countVisibleTrips()
                withContext(Dispatchers.Main) {
                    recordingTripId = TripPrefs.INSTANCE.currentRecordId
                    // A trip that is still recording is counted as visible by the database but is
                    // kept out of the selected count. For example, 5 visible trips with one
                    // recording shows 4.
                    if (recordingTripId >= 0)
                        --nbSelectedTrips

                    // Update value
                    totalTrips.setNumber(nbTrips)
                    selectedTrips.setNumber(nbSelectedTrips)
                }
            }
        }
    }

    fun unregister(){
        TripNotifier.INSTANCE.removeListener(this)
    }

    override fun onTripRemoved(tripId: Long){
        // File removal happens on the caller's thread. Only files that exist are deleted.
        totalTrips.add(-1)
        needsRefresh = true

        // Delete trip file
        val kmlFile = TripRecorder.TripFiles.tripFile(tripId)
        if (kmlFile.exists()) kmlFile.delete()

        // Delete thumb file
        val thumbFile = MapThumbUtils.getThumbFile(tripId)
        if (thumbFile.exists()) thumbFile.delete()
    }

    override fun onTripRangeChanged(tripId: Long, endTime: Long){
        // Delete attached files
        with(TripWaypoint.companion.getAudioFile(tripId)) {
            if (exists()) delete()
        }
        with(TripWaypoint.companion.getNoteFile(tripId)) {
            if (exists()) delete()
        }
    }

    override fun onTripFlagChanged(tripId: Long, selected: Boolean){
        // Selecting a trip that is recording or loading is ignored. Deselecting always decrements
        // the count.
        if (selected && (tripId == recordingTripId || tripId == loadingTripId)){
            // Don't select a trip that is currently been loaded nor currently recorded
            return
        }

        selectedTrips.add(if (selected) 1 else -1)
        needsRefresh = true
    }

    fun addWaypoint(loc: GeoLocation?, tripId: Long){
        if (loc == null) // Location has not been found
            return

        if (tripId < 0) //Trip invalid
            return

        // No waypoint is inserted while another one is being edited. The user gets a toast
        // instead.
        if (MapWaypointUpdater.isEditing()) {
            Toast.makeText(AppContextHolder.appContextRef.get()!!, R.string.WptBeingEdited, Toast.LENGTH_LONG).show()
            return
        }

        // Inset into the database
        val record = TripWaypoint(tripId, loc)
        tripBddManager(AppContextHolder.appContextRef.get()!!).insertWaypoint(record)
    }

    override fun onTripStopped(tripRecord: TripRecord) {
        // This restores the count that was held back for the recording trip, so 4 goes back to 5
        // in the example above. It is applied whichever trip stopped.
        selectedTrips.add(1)
        needsRefresh = true

        // Reset current recorder
        if (tripRecord.timestamp == recordingTripId)
            recordingTripId = -1

        if (tripRecord.timestamp == loadingTripId)
            loadingTripId = -1
    }

    override fun onWaypointAdded(waypointRecord: TripWaypoint) {
        // Waypoints of the trip being loaded are not pushed to the map. The edit dialogs need an
        // activity: with no current one, the waypoint is skipped.
        if (waypointRecord.tripId != loadingTripId) {
            // Add waypoint to current recording trip
            val context = AppApplication.currentContext
            if (context != null) {
                MapWaypointUpdater(context).update(waypointRecord)
            }
        }
    }

    override fun onTripUpdated(tripRecord: TripRecord) {
        // Only one trip may load at a time. With assertions on, a second load throws; with them
        // off, it is silently ignored and the counters stay unchanged.
        if (Assertions.isEnabled()) {
            if (loadingTripId >= 0) throw AssertionError("A Trip is alreading loading")
        } else if (loadingTripId >= 0) {
            return
        }
        loadingTripId = tripRecord.timestamp

        totalTrips.add(1)
        needsRefresh = true
    }

    override fun onTripStarted(tripRecord: TripRecord) {
        // Only one trip may record at a time, and this check follows the same rule as
        // `onTripUpdated`. The new trip adds one to the total.
        if (Assertions.isEnabled()) {
            if (recordingTripId >= 0) throw AssertionError("A Trip is alreading recording")
        } else if (recordingTripId >= 0) {
            return
        }
        recordingTripId = tripRecord.timestamp

        totalTrips.add(1)
        needsRefresh = true
    }

    fun deleteTrip(trip: TripRecord){
        // Remove trip from database
        GlobalScope.launch {
            tripBddManager(AppContextHolder.appContextRef.get()!!).deleteTrip(trip.timestamp)
        }
    }
}
