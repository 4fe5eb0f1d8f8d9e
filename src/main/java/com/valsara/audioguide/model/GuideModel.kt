package com.valsara.audioguide.model

import com.valsara.audioguide.service.GuideService
import com.valsara.geotrack.common.geoid.GeoLocation
import com.valsara.geotrack.trip.TripListener
import com.valsara.geotrack.trip.TripNotifier
import com.valsara.geotrack.trip.beans.PlaybackStatus
import com.valsara.geotrack.trip.beans.TripWaypoint
import com.valsara.geotrack.trip.bdd.tripBddManager
import com.norrifen.cache.WeakRefList
import java.util.TreeMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GuideModel(val service: GuideService) {
    companion object

    /**
     * Listener of the changes in the trip structure. It updates the subdivision based on the change.
     */
    private inner class TripObserver : TripListener {
        override fun onTripFlagChanged(tripId: Long, selected: Boolean) {
            if (!enabled) return
            var job: Job? = null
            job = GlobalScope.launch {
                if (selected) {
                    activatePartition(tripId)
                } else {
                    deactivatePartition(tripId)
                }
                rebuildPartitionsT()
                // Wait until the job reference is assigned before removing it from the queue
                while(job == null) {
                    delay(10L)
                }
                jobQueue.remove(job!!)
            }
            // Registering the job lets shutdown cancel it; the coroutine removes its own entry
            // when it finishes.
            jobQueue.add(job)
        }

        override fun onTripSegmentChanged(waypointId: Long, otherWaypointId: Long, selected: Boolean) {
            // Deselection events return here, so this listener only adds waypoints.
            if (!enabled || !selected) return
            var job: Job? = null
            job = GlobalScope.launch {
                if(selected) {
                    addGuideWaypoint(waypointId)
                } else {
                    removeGuideWaypoint(waypointId)
                }
                rebuildPartitionsT()
                while(job == null) {
                    delay(10L)
                }
                jobQueue.remove(job!!)
            }
            jobQueue.add(job)
        }

    }

    /**
     * Flag to disable the model when it is recycled
     */
    private var enabled = true

    /**
     * Interface with the BDD
     */
    private val tripStore = tripBddManager(service)

    /**
     * WeakRef list of coroutine jobs that will be cancelled when the model is lifted
     */
    private val jobQueue = WeakRefList<Job>()

    /**
     * Listener for the trip events
     */
    private val tripObserver = TripObserver()

    /**
     * Map of the guide waypoints. It is recomputed when the trip is updated.
     */
    private val guideWaypoints = TreeMap<Long, TripWaypoint>()

    /**
     * The subdivision of the trip (null if there is no point). It is recomputed each time there is
     * a change in the trip definition. It can be used concurrently while the guideWaypoints is used.
     */
    private var partitions: GuideTree? = null

    fun getGuideWaypointCount(): Int = guideWaypoints.size

    /**
     * Set of points close to the user that are being processed concurrently.
     */
    private val activeWaypoints = arrayListOf<TripWaypoint>()

    /**
     * Set of visited points that are monitored by distance to be marked as passed.
     */
    private val visitedWaypoints = arrayListOf<TripWaypoint>()

    /**
     * True once the initial guide waypoints are loaded and the partitions are built
     */
    private var active = false

    init {
        TripNotifier.INSTANCE.addListener(tripObserver)
        var job: Job? = null
        job = GlobalScope.launch {
            val tripIds = tripStore.getSelectedTrips(-1L)
            tripIds.forEach { id -> activatePartition(id) }
            rebuildPartitionsT()
            active = true
            while (job == null) {
                delay(10L)
            }
            jobQueue.remove(job!!)
        }
        jobQueue.add(job)
    }

    /**
     * Adds the guide waypoints of this trip.
     */
    private fun activatePartition(tripID: Long) {
        if(!enabled) return
        val wptIds = tripStore.getGuideWaypointsOfTrip(tripID)
        wptIds.forEach{ id -> addGuideWaypoint(id) }
    }

    private fun deactivatePartition(tripID: Long) {
        if(!enabled) return
        val wptIds = tripStore.getGuideWaypointsOfTrip(tripID)
        wptIds.forEach{ id -> removeGuideWaypoint(id) }
    }

    private fun addGuideWaypoint(wptId: Long) {
        if(!enabled) return
        val wpt = tripStore.getWaypoint(wptId)
        // Enabled is checked again after the store read, since shutdown may run meanwhile; only
        // favorite waypoints are kept.
        if (wpt != null && enabled && wpt.isFavorite) {
            synchronized(guideWaypoints) {
                guideWaypoints[wptId] = wpt
            }
        }
    }

    private fun removeGuideWaypoint(wptId: Long) {
        synchronized(guideWaypoints) {
            guideWaypoints.remove(wptId)
        }
    }

    private suspend fun processGuidePointT(wpt: TripWaypoint) {
        // A waypoint that is no longer a favorite is dropped from the active set and never queued.
        if (!wpt.isFavorite) {
            synchronized(activeWaypoints) {
                activeWaypoints.remove(wpt)
            }
            return
        }
        // NotPlayed becomes Visited when completed, and is then watched by distance; otherwise it
        // becomes ReadyToBePlayed and is queued. Visited, ReadyToBePlayed and Played produce
        // nothing to queue.
        val pb = when (wpt.status) {
            PlaybackStatus.NotPlayed -> if (wpt.isCompleted) {
                wpt.status = PlaybackStatus.Visited
                synchronized(visitedWaypoints) {
                    visitedWaypoints.add(wpt)
                }
                null
            } else {
                wpt.status = PlaybackStatus.ReadyToBePlayed
                wpt
            }

            PlaybackStatus.Visited -> null
            PlaybackStatus.Passed -> {
                // A Passed waypoint that is completed goes back to ReadyToBePlayed and is queued
                // again; otherwise it settles as Played.
                wpt.status = if (wpt.isCompleted) PlaybackStatus.ReadyToBePlayed else PlaybackStatus.Played
                if (wpt.status != PlaybackStatus.ReadyToBePlayed) null else wpt
            }
            PlaybackStatus.ReadyToBePlayed -> null
            PlaybackStatus.Played -> null
        }
        pb?.let {
            // The service is only called from the main dispatcher.
            withContext(Dispatchers.Main) {
                service.enqueuePoint(it)
            }
        }
    }

    /**
     * Recompute the partition structure when the trip changes
     * It is a very simple implementation, the structure is fully recomputed
     */
    private suspend fun rebuildPartitionsT() {
        // Must be synchronized in wait of further change improvement
        partitions = synchronized(guideWaypoints) {
            // The values are copied under the lock, so the tree is built from one consistent
            // snapshot and later map edits do not reach it.
            val arrWpt = guideWaypoints.values.toTypedArray()
            // An empty map leaves partitions null, which makes newLocationU skip all processing.
            if (arrWpt.isEmpty()) null else GuideTree(arrWpt)
        }
        withContext(Dispatchers.Main) {
            service.updateNotification()
        }
    }

    fun newLocationU(location: GeoLocation) {
        // Locations arriving before the initial load has built the partitions are dropped.
        if(active && enabled) {
            partitions?.let { partition ->
                var waypointJob: Job? = null
                waypointJob = GlobalScope.launch {
                    partition.collectNeighbors(location, activeWaypoints)
                    while(true) {
                        val wpt: TripWaypoint = synchronized(activeWaypoints) {
                            // Waypoints are taken from the end, so each removal needs no shifting.
                            if (activeWaypoints.isEmpty()) null
                            else activeWaypoints.removeAt(activeWaypoints.size - 1)
                        } ?: break
                        processGuidePointT(wpt)
                    }
                    while (waypointJob == null) {
                        delay(10L)
                    }
                    jobQueue.remove(waypointJob!!)
                }
                jobQueue.add(waypointJob)

                if (visitedWaypoints.isNotEmpty()) {
                    var visitedJob: Job? = null
                    visitedJob = GlobalScope.launch {
                        synchronized(visitedWaypoints) {
                            val it = visitedWaypoints.iterator()
                            while (it.hasNext()) {
                                val wpt = it.next()
                                // Visited waypoints within 100.0 of the location become Passed, so
                                // the next neighbor pass for them goes through the Passed branch.
                                if (location.distanceTo(wpt) < 100.0) {
                                    // Removal goes through the iterator while the lock is held, so
                                    // the list is never changed under a running loop.
                                    it.remove()
                                    wpt.status = PlaybackStatus.Passed
                                }
                            }
                        }
                        while (visitedJob == null) {
                            delay(10L)
                        }
                        jobQueue.remove(visitedJob!!)
                    }
                    jobQueue.add(visitedJob)
                }
            }
        }
    }

    /**
     * Shutdown hook for the lifecycle of the service
     */
    fun shutdown() {
        if(!enabled) return
        // Clearing the flag first makes the enabled checks in running coroutines return early; the
        // guard above makes repeated calls do nothing.
        enabled = false
        TripNotifier.INSTANCE.removeListener(tripObserver)
        jobQueue.forEachItem { it.cancel() }
        synchronized(guideWaypoints) { guideWaypoints.clear() }
        synchronized(activeWaypoints) { activeWaypoints.clear() }
        synchronized(visitedWaypoints) { visitedWaypoints.clear() }
        // With partitions null, later locations find no tree to search.
        partitions = null
    }
}
