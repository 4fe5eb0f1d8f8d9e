/*
 * Keeps an ordered list of trip ids and reports each change through LiveData that TripAdapter maps
 * to row updates. On creation it listens to TripNotifier and the "UpdTripName" event, counts
 * visible trips into recordingState in the background, and loads all stored trip ids on the main
 * thread. TripObserver turns trip events into list edits: new trips go to index 0 and post 0 on
 * distance, removals post the old index on count, and updates post the index on duration. While a
 * trip runs, a one-second loop reposts the current trip's position. onCleared cancels the jobs and
 * unregisters both listeners.
 */
package com.valsara.geotrack.activity.ads

import com.valsara.annotations.LabeledParam
import com.valsara.annotations.MethodInfo
import com.valsara.annotations.ParamFlag
import com.valsara.cache.Event
import com.valsara.geotrack.application.AppApplication
import com.valsara.geotrack.common.AppContextHolder
import com.valsara.geotrack.trip.TripListener
import com.valsara.geotrack.trip.TripNotifier
import com.valsara.geotrack.trip.bdd.tripBddManager
import com.valsara.geotrack.trip.beans.TripRecord
import com.norrifen.livedata.IntLiveData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TripViewModel : BaseStatViewModel() {

    inner class TripObserver : TripListener {
        override fun onTripRemoved(tripId: Long) {
            // indexOf returns -1 for an id not in the list, so unknown trips are ignored; the
            // index is taken before removal so the adapter gets the row's old position.
            val pos: Int = selectedIds.indexOf(tripId)
            if (pos>=0) {
                selectedIds.removeAt(pos)
                count.setNumber(pos)
            }
        }

        override fun onTripFlagChanged(tripId: Long, flag: Boolean) {
            // Each flag change moves recordingState by +1 or -1.
            this@TripViewModel.recordingState.add( if (flag) 1 else -1)
        }

        override fun onTripStopped(tripRecord: TripRecord) {
            this@TripViewModel.cancelRefreshJob()
            this@TripViewModel.updateRecordU(tripRecord)
        }

        override fun onTripUpdated(tripRecord: TripRecord) {
            // The contains check prevents duplicates, so a repeat update for a listed trip posts
            // nothing.
            if (!selectedIds.contains(tripRecord.id)) {
                selectedIds.add(0, tripRecord.id)
                distance.setNumber(0)
            }
        }

        override fun onTripStarted(tripRecord: TripRecord) {
            onTripUpdated(tripRecord)
            // Cancelling first leaves at most one ticking loop.
            this@TripViewModel.cancelRefreshJob()
            // GlobalScope is not tied to the view model, so onCleared must cancel this job
            // explicitly.
            this@TripViewModel.refreshJob = GlobalScope.launch(Dispatchers.Main) {
                while(isActive) {
                    delay(1000)
                    val rec = AppApplication.mainViewModel?.currentTrip
                    if (rec==null)
                        // This cancels the loop's own job, so the isActive check below ends it.
                        cancelRefreshJob()
                    else
                        this@TripViewModel.updateRecordU(rec)
                    if (!isActive) break
                }
            }
        }
    }

    val recordingState = IntLiveData(false)

    private var recordingJob:Job? = null
    private var loadTripIdsJob:Job? = null
    private var refreshJob:Job? = null

    private val tripObserver = TripObserver()

    init {
        TripNotifier.INSTANCE.addListener(tripObserver)


        Event.register("UpdTripName", this)
        // Without a dispatcher this runs on Dispatchers.Default; the result is switched to Main
        // before it touches LiveData.
        recordingJob = GlobalScope.launch {
            // The !! throws NullPointerException if the application context reference is empty.
            val cnt = tripBddManager(AppContextHolder.appContextRef.get()!!).countVisibleTrips()
            withContext(Dispatchers.Main) {
                recordingJob = null
                recordingState.add(cnt)
            }
        }

        selectedIds.clear()
        loadTripIdsJob = GlobalScope.launch(Dispatchers.Main) {
            val tripIds = tripBddManager(AppContextHolder.appContextRef.get()!!).getAllTripIds()
            loadTripIdsJob = null
            tripIds.forEach {
                // Skips ids already added at index 0 by onTripUpdated before loading finished.
                if (!selectedIds.contains(it))
                    selectedIds.add(it)
            }
            // indicate total big change
            totals.trigger(true)
        }
    }

    val tripCount get() = selectedIds.size

    fun getTripId(position: Int):Long = selectedIds[position]

    override fun onCleared() {
        super.onCleared()
        recordingJob?.cancel()
        loadTripIdsJob?.cancel()
        refreshJob?.cancel()
        Event.unregister("UpdTripName", null, this)
        TripNotifier.INSTANCE.removeListener( tripObserver )
    }

    private fun cancelRefreshJob() {
        refreshJob?.cancel()
        refreshJob=null
    }

    @MethodInfo(names = ["UpdTripName"])
    fun updateRecordU(@LabeledParam("TripRecord") @ParamFlag rec:TripRecord) {
        // Only ids already in the list post a position; others are dropped.
        val pos = selectedIds.indexOf(rec.id)
        if (pos>=0)
            duration.setNumber(pos)
    }

}
