package com.valsara.geotrack.maps.notes

import android.content.Context
import com.valsara.geotrack.trip.beans.TripWaypoint

/**
 * Opens a waypoint's note and audio for editing from the maps: [openWaypoint] for a tap on a
 * waypoint, [update] for a new waypoint or a long press on one. The note editor opens first; when
 * it is closed with OK or Delete the audio recorder follows. While either is open [isEditing] is
 * true, so TripModel adds no waypoint meanwhile. The waypoint info's buttons show the note and play
 * the audio themselves (NoteDialog.openView, PlayAudioDialog.play).
 */
class MapWaypointUpdater(private val context: Context) {

    fun openWaypoint(waypoint: TripWaypoint) = update(waypoint)

    fun update(waypoint: TripWaypoint) {
        // One waypoint is edited at a time.
        if (editing) return
        editing = true
        // Notes and audio are keyed by the waypoint timestamp.
        val waypointId = waypoint.timestamp
        NoteDialog(context).openEdit(waypointId) { resultCode ->
            // 1 is OK and 3 is Delete; Cancel (2) or back (0) ends the edit here.
            if (resultCode == 1 || resultCode == 3)
                RecordAudioDialog(context).record(waypointId) { editing = false }
            else
                editing = false
        }
    }

    companion object {
        private var editing = false

        /** An edit dialog of a waypoint is open: no waypoint may be added meanwhile. */
        fun isEditing() = editing
    }
}
