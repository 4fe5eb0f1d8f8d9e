package com.valsara.geotrack.maps.notes

import android.content.Context
import com.valsara.geotrack.trip.beans.TripWaypoint

/**
 * Opens a waypoint's note and audio from the maps: [openWaypoint] shows them (a tap on the
 * waypoint), [update] lets the user edit them (a new waypoint, a long press on one), and the
 * waypoint info's buttons play the audio and show the note.
 *
 * Until the note and audio dialogs (NoteDialog, PlayAudioDialog, RecordAudioDialog) are in the
 * build, no dialog opens: nothing is being edited and the completion callbacks run at once.
 */
class MapWaypointUpdater(private val context: Context) {

    fun openWaypoint(waypoint: TripWaypoint) {
    }

    fun update(waypoint: TripWaypoint) {
    }

    fun playAudio(recordId: Long, onEndPlay: () -> Unit) {
        onEndPlay()
    }

    fun viewNote(recordId: Long, onDismiss: (Int) -> Unit) {
        onDismiss(0)
    }

    companion object {
        private var editing = false

        /** An edit dialog of a waypoint is open: no waypoint may be added meanwhile. */
        fun isEditing() = editing
    }
}
