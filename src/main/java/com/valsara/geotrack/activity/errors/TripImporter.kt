package com.valsara.geotrack.activity.errors

import com.valsara.audioguide.model.inAppManager
import com.valsara.geotrack.common.AppContextHolder
import com.valsara.geotrack.common.Assertions
import com.valsara.geotrack.common.progress.ProgressInputStream
import com.valsara.geotrack.trip.bdd.tripBddManager
import com.valsara.geotrack.trip.beans.TripRecord
import com.valsara.geotrack.trip.beans.TripWaypoint
import com.valsara.geotrack.trip.recorder.TripRecorder
import com.valsara.geotrack.trip.model.Trip
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Imports each track of a trip as a recorded trip. An exception ends the import and is kept in
 * error instead of being thrown.
 */
class TripImporter {

    /**
     * Both repositories need AppContextHolder.appContextRef to be set before construction, or the
     * !! throws.
     */
    val tripRepository = tripBddManager(AppContextHolder.appContextRef.get()!!)
    private val audioGuideRepository = inAppManager(AppContextHolder.appContextRef.get()!!)

    /**
     * When this is set, the trips finished before the failure are still returned.
     */
    var error: Exception? = null
        get() {
            return field
        }
        private set

    /**
     * Counts waypoints with a note or audio whose attached files were deleted rather than kept.
     */
    var droppedCount = 0
        get() {
            return field
        }
        private set

    private fun deleteIfExists(file: File) {
        if(file.exists()) file.delete()
    }

    /**
     * Moves the original file to the destination, replacing an existing destination file
     */
    private fun replaceFile(originalFile: File, destinationFile: File) {
        if(destinationFile.exists()) {
            destinationFile.delete()
        }

        if (originalFile.exists()) {
            originalFile.renameTo(destinationFile)
        }
    }

    /**
     * Imports the tracks of the given trip and returns the recorded trips
     */
    suspend fun importTrip(trip: Trip, callback: ProgressInputStream.ProgressCallback): Array<TripRecord> {

        // Return a list of TripRecords that were imported
        val list = ArrayList<TripRecord>()

        val tripRecorder = TripRecorder(false, false)

        // Calc the total of progress events
        var eventTotal = trip.locationCount + trip.stepCount + trip.wayPointCount
        // Counts processed locations, steps and waypoints, so progress reaches eventTotal when
        // every item is handled.
        var eventLast = 0L

        // Tell the user how many events we need to loop through
        callback.onBytesRead(eventTotal.toLong())

        var importLimit: Int

        if(audioGuideRepository.isUnlocked()) {

            // Unlimited audio guides being added if the customer is "unlocked"
            importLimit = Int.MAX_VALUE
        } else {

            // Count guide waypoints to determine how
            // many trip waypoints can be added as guides
            var guideWaypointCount = -1

            val countGuideWaypointsAsync = tripRepository.countGuideWaypointsAsync { result ->
                guideWaypointCount = result
            }

            countGuideWaypointsAsync.join()

            // For example, 3 existing guide waypoints give a limit of 7.
            importLimit = 10 - guideWaypointCount
        }

        try {

            for (track in trip.tracks) {

                tripRecorder.startTripAsync()

                // startTripAsync is expected to set currentTrip. A null here throws and ends the
                // import through the catch below.
                val currentTrip = tripRecorder.currentTrip!!

                currentTrip.apply {

                    // An empty name or a zero start time keeps the recorder's own value.
                    if ("" != track.name) {
                        this.name = track.name
                    }

                    if (track.startTime != 0L) {
                        this.setTimestamp(track.startTime)
                    }
                }

                for (segment in track.segments) {

                    // Each segment's locations are recorded between a stationary mark and a moving
                    // mark.
                    tripRecorder.markStationary()

                    for (location in segment.locations) {

                        tripRecorder.addLocation(location)

                        eventLast++

                        callback.onProgress(eventTotal.toLong(), eventLast)
                    }

                    tripRecorder.markMoving()
                }

                for(step in track.steps) {

                    tripRecorder.addSteps(step.count, step.time)

                    eventLast++

                    callback.onProgress(eventTotal.toLong(), eventLast)
                }

                for (waypoint in track.wayPoints) {

                    // Every waypoint takes the trip's timestamp, so a nonzero track start time
                    // applies to it as well.
                    val tripWaypoint = TripWaypoint(currentTrip.timestamp, waypoint.location)

                    tripWaypoint.name = waypoint.name
                    tripWaypoint.note = waypoint.description

                    if((waypoint.hasAudio() || waypoint.hasNote()) == true) {

                        if(Assertions.isDebugBuild()) {

                            // A limit of 7 keeps the first 7 qualifying waypoints.
                            if(importLimit-- > 0) {
                                tripWaypoint.isFavorite = true
                                tripWaypoint.isCompleted = waypoint.isFlagged == true
                            } else {

                                // Delete files beyond limit
                                deleteIfExists(waypoint.noteFile)
                                deleteIfExists(waypoint.audioFile)

                                droppedCount++
                            }


                        } else {

                            // Delete the attached files
                            deleteIfExists(waypoint.noteFile)
                            deleteIfExists(waypoint.audioFile)

                            droppedCount++
                        }
                    }

                    // The insert is not awaited, so importTrip can return before the waypoints are
                    // stored. The waypoint's own files are named by the id the insert gives it.
                    GlobalScope.launch(Dispatchers.Main) {
                        tripRepository.insertWaypoint(tripWaypoint)

                    // Only favorites get their files moved. Other files stay in place unless they
                    // were deleted above.
                    if(tripWaypoint.isFavorite == true) {

                        // Move the attached files to the waypoint's own files
                        replaceFile(waypoint.noteFile, tripWaypoint.noteFile)
                        replaceFile(waypoint.audioFile, tripWaypoint.audioFile)
                    }
                    }

                    eventLast++

                    callback.onProgress(eventTotal.toLong(), eventLast)
                }

                tripRecorder.endTripAsync()

                list.add(currentTrip)
            }

        } catch (error: Exception) {
            // The track in progress is not added to the result.
            this.error = error
        }

        // Convert the list to an array
        return list.toTypedArray()
    }


}
