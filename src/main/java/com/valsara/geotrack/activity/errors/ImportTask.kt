/*
 * Loads a track file in the background, converts it to TripRecords through TripImporter, and
 * reports the outcome in an alert dialog. doInBackgroundT stores the records and the importer's
 * dropped count in fields and returns either the parsed Trip or an Exception. onPostExecuteT later
 * reads those fields to show the matching dialog and, on a MainActivity, to draw the records on
 * the map. ImportProgress posts step and byte progress to the task fragment on the main thread.
 */
package com.valsara.geotrack.activity.errors

import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.valsara.geotrack.R
import com.valsara.geotrack.activity.MainActivity
import com.valsara.geotrack.activity.dialog.BuyGuideDialog
import com.valsara.geotrack.activity.widget.GeoTrackViewPager
import com.valsara.geotrack.common.AppContextHolder
import com.valsara.geotrack.common.Assertions
import com.valsara.geotrack.common.geoid.GeoidFactoryKt
import com.valsara.geotrack.common.geoid.GeoidGrid
import com.valsara.geotrack.common.screenSize
import com.valsara.geotrack.common.progress.ProgressInputStream
import com.valsara.geotrack.maps.MapPreferencesKt
import com.valsara.geotrack.trip.beans.TripRecord
import com.valsara.gpx.ParseErrorCode
import com.valsara.gpx.TrackLoader
import com.valsara.gpx.XmlParseException
import com.valsara.geotrack.trip.model.Trip
import com.norrifen.smartalert.AlertStyle
import com.norrifen.smartalert.SmartAlertDialog
import com.norrifen.task.RetainedTaskFragment
import com.norrifen.task.TaskCallback
import java.io.File
import java.text.DateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ImportTask(private val fileToLoad: File) : TaskCallback() {
    /**
     * Set from the importer's droppedCount; in debug builds a non-zero value adds a warning after
     * the success dialog.
     */
    private var stepCount = 0
    /**
     * Only assigned once import runs, so readers must check isInitialized first.
     */
    private lateinit var records: Array<TripRecord>
    private val geoid: GeoidGrid = GeoidFactoryKt.getGeoid()

    private fun showImportError(context: Context, e: Exception) {
        // Parse errors use a localized template chosen by their code, filled with the localized
        // row and column labels; any other exception shows its localized message.
        val msg = if (e is XmlParseException) e.formatMessage(
            context.getString(
                when (e.code) {
                    ParseErrorCode.ErrorUnmarshalling -> R.string.ErrorUnmarshalling
                    ParseErrorCode.EndTagExpected -> R.string.EndTagExpected
                    ParseErrorCode.IllegalAttribute -> R.string.IllegalAttribute
                    ParseErrorCode.IllegalValue -> R.string.IllegalValue
                    ParseErrorCode.IllegalVersion -> R.string.IllegalVersion
                    ParseErrorCode.IOException -> R.string.IOException
                    ParseErrorCode.NoTrip -> R.string.NoTrip
                    ParseErrorCode.StartTagExpected -> R.string.StartTagExpected
                }
            ), context.getString(R.string.rowName), context.getString(R.string.colName)
        ) else e.localizedMessage
        val msgFmt = context.getString(R.string.ImportFailMsgFormat)
        SmartAlertDialog(context, AlertStyle.Error, true, true)
            .setTitleRes(R.string.TitleImportFail)
            .setMessageText(
                String.format(
                    Locale.getDefault(), msgFmt, fileToLoad.toString(), msg
                )
            )
            .setPositiveButtonRes(R.string.ok, null)
            .show()
    }

    private fun showGuideDiscarded(activity: FragmentActivity) {
        val r = activity.resources
        BuyGuideDialog.INSTANCE.showDialog(
            activity, AlertStyle.Warning,
            r.getString(R.string.guideDiscardedTitle),
            String.format(Locale.getDefault(), r.getString(R.string.guideDiscardedFormat), stepCount)
        )
    }

    private fun showImportSuccess(activity: FragmentActivity, retVal: Trip) {
        val dateFormatter = DateFormat.getDateTimeInstance()
        val format =
            if (retVal.date == 0L) "?" else dateFormatter.format(retVal.date)
        val steps = retVal.stepCount
        val msg: String
        // The two templates differ only by the step count, so the first takes eight arguments and
        // the second seven, each matching its placeholders.
        if (steps > 0) {
            val msgFmt = activity.getString(R.string.ImportOkMsgFormatWithSteps)
            msg = String.format(
                Locale.getDefault(),
                msgFmt,
                fileToLoad.toString(),
                retVal.name,
                format,
                retVal.trackCount,
                retVal.segmentCount,
                retVal.locationCount,
                steps,
                retVal.wayPointCount
            )
        } else {
            val msgFmt = activity.getString(R.string.ImportOkMsgFormat)
            msg = String.format(
                Locale.getDefault(),
                msgFmt,
                fileToLoad.toString(),
                retVal.name,
                format,
                retVal.trackCount,
                retVal.segmentCount,
                retVal.locationCount,
                retVal.wayPointCount
            )
        }
        SmartAlertDialog(activity, AlertStyle.Success, true, true)
            .setTitleRes(R.string.ImportOkTitle)
            .setMessageText(
                msg
            )
            .setPositiveButtonRes(R.string.ok)
            .setOnDismissListener { _: SmartAlertDialog ->
                if (Assertions.isDebugBuild()) {
                    if (stepCount != 0) {
                        showGuideDiscarded(activity)
                    }
                }
            }
            .show()
    }
    override suspend fun onPostExecuteT(task: RetainedTaskFragment, result: Any?) {
        val hostActivity = task.activity
        // Results that arrive while no activity is attached are dropped.
        result ?: return
        if (hostActivity == null) return
        if (result is Exception) showImportError(hostActivity, result) else showImportSuccess(
            hostActivity,
            result as Trip
        )
        // The records are never set when loading failed
        if (!::records.isInitialized || records.isEmpty()) return
        val activity = task.activity
        // Following the user's position is switched off before the imported records are drawn on
        // the map fragment.
        if (activity is MainActivity) {
            MapPreferencesKt.mapPreferences(activity).setFollowMyPosition(false)
            activity.findViewById<GeoTrackViewPager>(R.id.viewPager).getMapFragment().displayRecords(
                records
            )
        }
    }

    override suspend fun doInBackgroundT(task: RetainedTaskFragment): Any? {
        val progressCallback: ProgressInputStream.ProgressCallback =
            ImportProgress(task)
        try {
            val trip = TrackLoader.loadTrack(
                fileToLoad, progressCallback, geoid
            )
            // Its error and droppedCount are read right after importTrip.
            val tripImporter = TripImporter()
            records = tripImporter.importTrip(trip, progressCallback)
            stepCount = tripImporter.droppedCount
            // An importer error wins over the trip, though records already holds whatever
            // importTrip returned.
            return if (tripImporter.error != null) {
                tripImporter.error ?: Exception("Cannot import trip and don't know why ;-((")
            } else {
                trip
            }
        } catch (ex: XmlParseException) {
            return ex
        } catch (ex: Exception) {
            return ex
        }
    }

    /**
     * Nested rather than inner, so the scale comes from the companion instead of an instance
     * field.
     */
    class ImportProgress constructor(private val task: RetainedTaskFragment) :
        ProgressInputStream.ProgressCallback {
        private var lastProgress: Long = -1
        var job: Job? = null

        /**
         * A step change cancels a pending progress update; the step update itself is not tracked
         * in job.
         */
        override fun onBytesRead(step: Long) {
            job?.cancel()
            job = null
            GlobalScope.launch(Dispatchers.Main) { task.advanceStep(step.toInt()) }
        }

        override fun onProgress(total: Long, bytesRead: Long) {
            // Progress is scaled to the larger screen dimension
            val l = bytesRead * maxDimensionLong / Math.max(1, total).toLong()
            if (l != lastProgress) {
                lastProgress = l
                job?.cancel()
                job = GlobalScope.launch(Dispatchers.Main) {
                    job = null
                    task.updateProgress(
                        maxDimension, l.toInt()
                    )
                }
            }
        }
    }

    companion object {
        /**
         * Computed once, when the companion is initialized; the !! throws if the application
         * context reference is empty then.
         */
        private val maxDimension: Int =
            Math.max(
                AppContextHolder.appContextRef.get()!!.screenSize.x,
                AppContextHolder.appContextRef.get()!!.screenSize.y
            )
        private val maxDimensionLong = maxDimension.toLong()
    }
}
