/*
 * Shows a dialog that plays a trip's recorded audio note and fills a progress bar as it plays.
 * play checks that the file exists, builds and shows the dialog, then starts two coroutines: a
 * main-thread timer that polls the player every 200 ms, and a background job that starts playback.
 * On dismissal the timer is cancelled, the player is stopped once the start job has finished, and
 * onEndPlay is called. The player's completion callback cancels the dialog.
 */
package com.valsara.geotrack.maps.notes

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.widget.ProgressBar
import android.widget.Toast
import com.valsara.geotrack.maps.R
import com.valsara.geotrack.trip.beans.TripWaypoint
import com.norrifen.audio.AudioPlayer
import com.norrifen.smartalert.AlertStyle
import com.norrifen.smartalert.SmartAlertDialog
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PlayAudioDialog(private val context: Context) {

    /**
     * Stays -1 until play sets it, and getAudioFile resolves the file from it, so play must assign
     * it before any lookup.
     */
    private var tripId: Long = -1
    private val player = AudioPlayer.defaultInstance
    private lateinit var playTimer: Job
    /**
     * Kept so that the dismiss listener can wait for the start of playback before stopping the
     * player.
     */
    private var startJob: Job? = null
    private lateinit var dialog: SmartAlertDialog
    private lateinit var progressBar: ProgressBar

    private fun getAudioFile(): File = TripWaypoint.companion.getAudioFile(tripId)

    @SuppressLint("InflateParams")
    fun play(tripId: Long, onEndPlay: () -> Unit) {
        this.tripId = tripId

        // With no file, no dialog is built, but onEndPlay is still called so the caller's flow
        // goes on.
        if(getAudioFile().exists().not()) {
            Toast.makeText(context, "Hoops! I can't find the audio file.", Toast.LENGTH_LONG).show()
            onEndPlay()
            return
        }

        val view = LayoutInflater.from(context).inflate(R.layout.play_audio, null, false)
        progressBar = view.findViewById(R.id.progressBar)
        // Only the position is reset here, because the bar's maximum is set by the timer's first
        // tick.
        progressBar.progress = 0

        dialog = SmartAlertDialog(context, AlertStyle.Normal, false, false, true)
            .setTitleRes(R.string.PlayAudioTitle)
            .setCustomView(view)
            .setPositiveButtonRes(R.string.Finish)
            .setOnDismissListener { _: SmartAlertDialog ->
                playTimer.cancel()
                // Waits for the start, so a dialog closed before playback began still stops it.
                GlobalScope.launch {
                    startJob?.join()
                    // Runs only after the start job has finished, so a player that has already
                    // stopped is left alone.
                    if (player.isPlaying())
                        player.stop()
                }
                // Called at once, without waiting for the stop coroutine.
                onEndPlay()
            }
        dialog.show()

        // The first tick reads the duration, later ticks show the play position
        playTimer = GlobalScope.launch(Dispatchers.Main) {
            var duration = -1
            // A duration of -1 marks that the length has not been read yet, so the first tick
            // after 200 ms sets the maximum. For example, a duration of 5000 sets max to 5000, and
            // each later position fills the bar in proportion.
            if(playTimer.isActive.not()) return@launch
            do {
                delay(200)
                if(duration < 0) {
                    duration = player.getDuration()
                    progressBar.max = duration
                }
                else
                    progressBar.progress = player.getCurrentPosition()
            } while(playTimer.isActive)
        }

        startJob = GlobalScope.launch {
            val uri = Uri.fromFile(getAudioFile())
            // The callback cancels the dialog, and a negative value shows the start-failure toast.
            player.play(context, uri) {
                dialog.cancel()
                if (it < 0)
                    Toast.makeText(context, "Cannot start audio player", Toast.LENGTH_LONG).show()
            }
        }
    }
}
