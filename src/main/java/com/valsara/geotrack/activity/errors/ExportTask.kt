/*
 * Exports either the given trip or the trips currently selected in the repository to a file of the
 * requested type, then passes the file or the failure to an ExportDialog. doInBackgroundT builds
 * the TripRecord array and calls ExportFactory with the application context and an ExportProgress
 * callback. It returns the exported File, an Exception, or null, and onPostExecuteT routes that
 * value to the dialog.
 */
package com.valsara.geotrack.activity.errors

import android.content.Context
import com.valsara.geotrack.R
import com.valsara.geotrack.activity.dialog.ExportDialog
import com.valsara.geotrack.application.AppApplication
import com.valsara.geotrack.common.AppContextHolder
import com.valsara.geotrack.common.screenSize
import com.valsara.geotrack.common.progress.ProgressInputStream
import com.valsara.geotrack.tracking.export.ExportFactory
import com.valsara.geotrack.trip.bdd.TripBddManager
import com.valsara.geotrack.trip.bdd.tripBddManager
import com.valsara.geotrack.trip.beans.TripRecord
import com.norrifen.task.RetainedTaskFragment
import com.norrifen.task.TaskCallback
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ExportTask(
    private val trip: TripRecord?,
    private val tripName: String,
    private val includeSteps: Boolean,
    private val type: String,
    private val includeNotes: Boolean,
    private val includeMedia: Boolean,
    private val exportDialog: ExportDialog,
    context: Context
) : TaskCallback() {
    private val tripRepository: TripBddManager
    /**
     * The larger of the screen's width and height, used as the maximum of the progress bar that
     * ExportProgress drives.
     */
    private val maxDimension: Int

    init {
        tripRepository = tripBddManager(context)
        maxDimension = Math.max(context.screenSize.x, context.screenSize.y)
    }

    override suspend fun onPostExecuteT(task: RetainedTaskFragment, result: Any?) {
        // A null result, as returned when no application context is available, leaves the dialog
        // untouched.
        if (result == null) return
        if (result is Exception) exportDialog.onExportError(result) else exportDialog.exportFile(
            result as File,
            type
        )
    }

    override suspend fun doInBackgroundT(task: RetainedTaskFragment): Any? {
        try {
            val tripArray:  Array<TripRecord>
            trip.also {
                if (it == null) {
                    // With no single trip given, the selected trips are exported; this value goes
                    // to getSelectedTrips, and -1 is used when there is no mainViewModel.
                    val tripId = AppApplication.mainViewModel?.tripId ?: -1L
                    // Every selected id must resolve to a trip; one that does not aborts the
                    // export with an IOException, which the catch below returns as the result.
                    tripArray = tripRepository.getSelectedTrips(tripId)
                        .let { ids ->
                            Array(ids.size) { index ->
                                tripRepository.getTrip(ids[index])
                                    ?: throw IOException("A trip is missing!")
                            }
                        }
                } else {
                    tripArray = arrayOf(it)
                }
            }
            // An empty selection skips the exporter and falls through to the NothingToExport error
            // below.
            if (tripArray.isNotEmpty()) {
                val progress = ExportProgress(task)
                return AppContextHolder.appContextRef.get()
                    ?.let { ExportFactory.instance.exportTrips(it,
                        type,
                        includeSteps,
                        tripArray,
                        tripName,
                        includeNotes,
                        includeMedia,
                        progress)
                    }
            }
            return AppContextHolder.appContextRef.get()
                ?.let { Exception(it.getString(R.string.NothingToExport)) }
        } catch (ex: IOException) {
            // Only IOExceptions are turned into a result for onExportError; other exceptions are
            // not caught here.
            return ex
        }
    }

    inner class ExportProgress constructor(private val task: RetainedTaskFragment) :
        ProgressInputStream.ProgressCallback {
        /**
         * Starts at -1 so the first call, even with zero bytes read, always posts an update.
         */
        private var lastProgress: Long = -1
        var job: Job? = null

        override fun onBytesRead(step: Long) {}
        override fun onProgress(total: Long, bytesRead: Long) {
            // Progress is scaled to the larger screen dimension
            val progress: Long = maxDimension * bytesRead / Math.max(1L, total)
            if (progress != lastProgress) {
                lastProgress = progress
                // Cancels an update still waiting for the main thread, so only the newest value is
                // delivered.
                job?.cancel()
                job = GlobalScope.launch(Dispatchers.Main) {
                    job = null
                    task.updateProgress(maxDimension, progress.toInt())
                }
            }
        }
    }
}
