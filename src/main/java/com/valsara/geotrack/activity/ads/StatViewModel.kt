/*
 * Keeps an ordered list of trip ids in selectedIds. The list is loaded once from the database at
 * creation, then edited in place as trip events arrive through the inner listener and the
 * "UpdTripName" event. Each edit reports the affected position through count, distance or
 * duration, and the load through totals. onCleared undoes the registrations made in init and
 * cancels a load still running.
 */
package com.valsara.geotrack.activity.ads

import com.valsara.cache.Event
import com.valsara.annotations.LabeledParam
import com.valsara.annotations.MethodInfo
import com.valsara.annotations.ParamFlag
import com.valsara.geotrack.common.AppContextHolder
import com.valsara.geotrack.common.Assertions
import com.valsara.geotrack.trip.TripListener
import com.valsara.geotrack.trip.TripNotifier
import com.valsara.geotrack.trip.TripPrefs
import com.valsara.geotrack.trip.bdd.tripBddManager
import com.valsara.geotrack.trip.beans.TripRecord
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class StatViewModel : BaseStatViewModel() {

    private var loadJob: Job? = null
    private val trackListener = TripTrackerListener()

    init {
        TripNotifier.INSTANCE.addListener(trackListener)
        Event.register("UpdTripName", this)
// get list of selectedIds in the database
        selectedIds.clear()
        // Runs on the main dispatcher. Ids already present are skipped, so a duplicate from the
        // query is added once. loadJob is cleared at the end, so onCleared only cancels an
        // unfinished load.
        loadJob=GlobalScope.launch(Dispatchers.Main) {
            val dbHelper = tripBddManager(AppContextHolder.appContextRef.get()!!)
            val idList = dbHelper.getSelectedTripsAsync(trackListener.recordingId)
            idList.forEach { id ->
                if( id !in selectedIds){
                    selectedIds.add(id)
                }
            }
            totals.trigger(true)
            loadJob=null
        }

    }

    fun getTripId(position: Int): Long {
        return selectedIds[position]
    }

    override fun onCleared() {
        super.onCleared()
        loadJob?.cancel()
        Event.unregister("UpdTripName", null, this)
        TripNotifier.INSTANCE.removeListener(trackListener)
    }

    fun getTripCount(): Int {
        return selectedIds.size
    }

    /**
     * Runs for "UpdTripName" events. A record whose timestamp is not in the list is ignored.
     */
    @MethodInfo(names = arrayOf("UpdTripName"))


    fun updateRecordU(@LabeledParam("TripRecord") @ParamFlag rec: TripRecord) {
        val index = selectedIds.indexOf(rec.timestamp)
        if (index >= 0) {
            duration.setNumber(index)
        }
    }

    private inner class TripTrackerListener : TripListener {

        /**
         * Starts from the stored preference. onTripStarted sets it and onTripStopped resets it to
         * -1.
         */
        var recordingId = TripPrefs.INSTANCE.currentRecordId // identifier of a recording trip (or -1)

        override fun onTripRemoved(id: Long) {
            val index = selectedIds.indexOf(id)
            if (index >= 0) {
                selectedIds.removeAt(index)
                count.setNumber(index)
            }
        }

        /**
         * Flag true adds a missing id at the front, and distance gets 0. Flag false removes a
         * present id, and count gets its former index. Other cases, and the recording trip, change
         * nothing. For [7, 5] and flag false on 5, the list becomes [7] and count gets 1.
         */
        override fun onTripFlagChanged(id: Long, flag: Boolean) {
            if (id == recordingId) return
            val index = selectedIds.indexOf(id)
            if (index >= 0) {
                if (flag) return
                selectedIds.removeAt(index)
                count.setNumber(index)
            } else {
                if (!flag) return
                selectedIds.add(0, id)
                distance.setNumber(0)
            }
        }

        override fun onTripStopped(tripRecord: TripRecord) {
            recordingId = -1L
            if (!selectedIds.contains(tripRecord.timestamp)) {
                selectedIds.add(0, tripRecord.timestamp)
                distance.setNumber(0)
            }
        }

        override fun onTripStarted(tripRecord: TripRecord) {
            // True only when recordingId is negative, such as the -1 set by onTripStopped.
            val notRecording = recordingId < 0L
            // a second start fails when assertions are enabled, else it is ignored
            if (Assertions.isEnabled()) {
                if (!notRecording) throw AssertionError("A Trip is alreading recording")
            } else if (!notRecording) {
                return
            }
            recordingId = tripRecord.timestamp
            // Takes the newly recording trip out of the list. onTripStopped puts it back at the
            // front if it is missing.
            onTripRemoved(tripRecord.timestamp)
        }
    }

}
