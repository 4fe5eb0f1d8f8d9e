/*
 * Shows a dialog that records an audio note into a trip's waypoint file and displays a live level
 * meter. The Record button goes through confirmRecord, which asks before overwriting an existing
 * file when the preference allows it. startRecording then starts the recorder in the background
 * and starts amplitude monitoring on the main thread. The recording flag blocks repeated starts
 * and stops, and it lets a stop that arrives during startup skip the meter. stopRecording joins
 * startJob before stopRecord, so the stop never overtakes the start. Every dismissal stops
 * recording and passes on the dialog's result code.
 */
package com.valsara.geotrack.maps.notes

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import com.valsara.geotrack.maps.R
import com.valsara.geotrack.maps.MapPreferencesKt
import com.valsara.geotrack.trip.beans.TripWaypoint
import com.norrifen.audio.AudioLevelView
import com.norrifen.audio.AudioRecorder
import com.norrifen.smartalert.AlertStyle
import com.norrifen.smartalert.SmartAlertDialog
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RecordAudioDialog(private val context: Context) {

    private var tripId: Long = -1
    private val recorder = AudioRecorder.getInstance()
    private lateinit var recordLevelView: AudioLevelView
    /**
     * Set to true on the caller's thread as soon as a start is requested, before the recorder is
     * actually running, and cleared by stopRecording.
     */
    private var recording = false
    private var startJob: Job? = null

    private fun getAudioFile(): File = TripWaypoint.companion.getAudioFile(tripId)

    private fun startRecording(audioFile: File) {
        // Repeated Record requests are ignored while a recording is active.
        if(recording) return
        recording = true
        startJob = GlobalScope.launch {
            recorder.startRecord(context, audioFile.absolutePath)
            withContext(Dispatchers.Main) {
                // If stopRecording ran while startRecord was still busy, the meter is not started.
                if(recording.not()) return@withContext
                recorder.startMonitorAmplitude(100) { recordLevelView.level = it }
                recordLevelView.start()
            }
        }
    }

    private fun confirmRecord() {
        if(getAudioFile().exists()) {
            val preferences = MapPreferencesKt.mapPreferences(context)
            // When the user has turned confirmation off, an existing file is overwritten without
            // asking.
            if(preferences.isConfirmAudio) {
                SmartAlertDialog(context, AlertStyle.Warning, false, false)
                    .setTitleRes(R.string.AudioExistTitle)
                    .setMessageRes(R.string.AudioExistMsg)
                    .setDontAsk(true, true) { _, checked -> preferences.isConfirmAudio = !checked }
                    .setNeutralButtonRes(R.string.cancel) {
                        // Cancelling restores the confirmation, even if the box was ticked, so the
                        // question comes back next time.
                        preferences.isConfirmAudio = true
                        true
                    }
                    .setPositiveButtonRes(R.string.Record) {
                        startRecording(getAudioFile())
                        true
                    }
                    .show()
                // Here recording starts only from the warning's Record button.
                return
            }
        }
        startRecording(getAudioFile())
    }

    private fun stopRecording() {
        if(recording.not()) return
        recording = false
        // The meter stops on the caller's thread right away, while the recorder's stop is deferred
        // to the coroutine below.
        recordLevelView.stop()
        recorder.cancelMonitor()
        GlobalScope.launch {
            // Joining the start job ensures that stopRecord always follows startRecord.
            startJob?.join()
            recorder.stopRecord()
        }
    }

    @SuppressLint("InflateParams")
    fun record(tripId: Long, onDismiss: (resultCode: Int) -> Unit) {
        this.tripId = tripId

        val view = LayoutInflater.from(context).inflate(R.layout.record_audio, null, false)
        recordLevelView = view.findViewById(R.id.levelView)

        SmartAlertDialog(context, AlertStyle.Normal, false, false, true)
            .setTitleRes(R.string.WtpAudioRecTitle)
            .setCustomView(view)
            .setPositiveButtonRes(R.string.Record) {
                confirmRecord()
                // The buttons are relabelled at once, even while the overwrite question may still
                // be open.
                it.setPositiveButtonRes(R.string.ok)
                it.setNegativeButton(null)
                it.setNeutralButton(null)
                false
            }
            .setNeutralButtonRes(R.string.delete) {
                stopRecording()
                getAudioFile().delete()
                true
            }
            .setNegativeButtonRes(R.string.cancel)
            .setOnDismissListener { it: SmartAlertDialog ->
                stopRecording()
                onDismiss(it.getResultCode())
            }
            .show()
    }
}
