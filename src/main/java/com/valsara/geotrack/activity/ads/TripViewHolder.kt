/*
 * Binds one trip row of a RecyclerView: bind clears the row, looks the trip up by id and fills its
 * text, date and map thumbnail. The id is kept in the item view's tag and read back through
 * recordId, so a late thumbnail callback can tell whether the row still shows the same trip.
 * Tapping the row flips the record's isPending flag, saves it and opens or closes the command
 * panel. The panel's height and the row background are animated between the background and line
 * colors. Panel buttons open delete, rename, export and share dialogs for the bound record.
 */
package com.valsara.geotrack.activity.ads

import android.graphics.Bitmap
import android.text.format.DateFormat
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.valsara.geotrack.R
import com.valsara.geotrack.activity.dialog.DeleteTripDialog
import com.valsara.geotrack.activity.dialog.EditTripNameDialog
import com.valsara.geotrack.activity.dialog.ExportTripTask
import com.valsara.geotrack.activity.dialog.ShareTripTask
import com.valsara.geotrack.application.AppApplication
import com.valsara.geotrack.util.MapThumbUtils
import com.valsara.geotrack.common.Units
import com.valsara.geotrack.sensor.stepSensor
import com.valsara.geotrack.trip.bdd.tripBddManager
import com.valsara.geotrack.trip.beans.TripRecord
import com.norrifen.threads.assertMainThread
import com.norrifen.util.AndroidUtils
import java.util.Date
import java.util.Locale
import kotlin.math.max

class TripViewHolder(val tripItemView: ViewGroup) : RecyclerView.ViewHolder(tripItemView) {
    // current trip
    private var currentRecord: TripRecord? = null

// trip views
    private val mapThumb: ImageView = tripItemView.findViewById(R.id.mapThumb)
    private val tripName: TextView = tripItemView.findViewById(R.id.tripName)
    private val recordDuration: TextView = tripItemView.findViewById(R.id.recordDuration)
    private val distance: TextView = tripItemView.findViewById(R.id.distance)
    private val steps: TextView = tripItemView.findViewById(R.id.steps)
    private val tripDate: TextView = tripItemView.findViewById(R.id.tripDate)
    private val nbWayPoint: TextView = tripItemView.findViewById(R.id.nbWayPoint)
    private val state: ImageView = tripItemView.findViewById(R.id.state)

    private val tripCommand: LinearLayout = tripItemView.findViewById(R.id.tripCommand)
    /**
     * Red, green and blue channels are split out of both colors for blending in
     * ExpandCollapseAnimation. For 0xFF336699 the shifts and masks give red 51, green 102 and blue
     * 153.
     */
    private val lineColor = AndroidUtils.getCompatColor(tripItemView.context, R.color.lineTripBackground)
    private val lineRed = lineColor.shr(16).and(255)
    private val lineGreen = lineColor.shr(8).and(255)
    private val lineBlue = lineColor.and(255)
    private val backgroundColor = AndroidUtils.getCompatColor(tripItemView.context, R.color.backgroundLight)
    private val backgroundRed = backgroundColor.shr(16).and(255)
    private val backgroundGreen = backgroundColor.shr(8).and(255)
    private val backgroundBlue = backgroundColor.and(255)

    private val shareButton: View = tripCommand.findViewById(R.id.shareTrip)
    private val saveButton: View = tripCommand.findViewById(R.id.saveTrip)

    private val formatDist: String
    private val formatDateTime: String

    // views heights
    private val thumbHeight: Int
    private var commandHeight: Int


    init {
        formatDist = tripItemView.resources.getString(R.string.format_dist)
        formatDateTime = tripItemView.resources.getString(R.string.format_date_time)
        assertMainThread()
        // no trip bound yet
        tripItemView.tag=-1L
// measure commandHeight frame
        tripCommand.measure(0,0)
        // measure(0, 0) passes unspecified specs, so this is the panel's unconstrained content
        // height. The expanded state and the animation use it as the full height.
        commandHeight=tripCommand.getMeasuredHeight()

        // Hides the steps field, keeping its space, when the context offers no step sensor.
        if (tripItemView.context.stepSensor == null) steps.visibility = View.INVISIBLE
        tripItemView.setOnClickListener {
            val rec = currentRecord ?: return@setOnClickListener
            // do not change state of the current recording trip
            val viewModel=AppApplication.mainViewModel
            if( viewModel==null) return@setOnClickListener
            // The trip whose timestamp equals the main view model's tripId cannot be toggled.
            // Nothing happens while no main view model exists.
            if (rec.timestamp == viewModel.tripId) return@setOnClickListener
            val previous = rec.isPending
            rec.isPending = !previous
            if (previous != rec.isPending) {
                updateCommandPanel(rec, true)
                val dbHelper = tripBddManager(tripItemView.context)
                dbHelper.updateTrip(rec)
            }
        }
        tripCommand.findViewById<View>(R.id.delTrip).setOnClickListener {
            val rec = currentRecord ?: return@setOnClickListener
            DeleteTripDialog(tripItemView.context).confirmDelete(rec)
        }
        tripCommand.findViewById<View>(R.id.editTrip).setOnClickListener {
            val rec = currentRecord ?: return@setOnClickListener
            onEditClicked(rec)
        }
        // The share button ends in ShareTripTask through onSaveClicked, and the save button in
        // ExportTripTask through onShareClicked. Either does nothing unless the context is an
        // AppCompatActivity and AppApplication.isReady.
        shareButton.setOnClickListener {
            val rec = currentRecord ?: return@setOnClickListener
            onSaveClicked(rec)
        }
        saveButton.setOnClickListener {
            val rec = currentRecord ?: return@setOnClickListener
            onShareClicked(rec)
        }

// measure commandHeight thumb frame
        mapThumb.measure(0,0)
        thumbHeight=mapThumb.getMeasuredHeight()
    }

    /**
     * Reads the tag set to -1 in init and to the trip id in bind. A tag that is not a Long would
     * throw here.
     */
    private val recordId: Long
        get() = itemView.tag as Long

    private fun resetViews() {
        currentRecord = null
        tripName.text = ""
        recordDuration.text = ""
        distance.text = ""
        steps.text = ""
        tripDate.text = ""
        nbWayPoint.text = ""
        // A height of 1 is the collapsed panel state used throughout, and also the floor of the
        // animation.
        tripCommand.layoutParams.height = 1
        mapThumb.setImageResource(R.drawable.tile_loading)
    }

    private fun fillViews(record: TripRecord) {
        assertMainThread()
        currentRecord = record
        val res = itemView.resources
        tripName.text = record.name
        recordDuration.text = record.formatDuration()
        // The distance shown is record.speed times the unit factor, printed with the unit label
        // through format_dist.
        distance.text = String.format(Locale.getDefault(),
                formatDist,
                record.speed * Units.INSTANCE.distanceFactor,
                Units.INSTANCE.distanceUnitLabel)
        val stepCount = record.calories // number of steps of this trip
        // The same count picks the plural form and fills its format argument.
        val fmtSteps = res.getQuantityString(R.plurals.format_steps,
                (stepCount), (stepCount))
        steps.text = String.format(Locale.getDefault(), fmtSteps, (stepCount))

        val date = Date(record.timestamp2)
        val context = itemView.context
        val dateString = DateFormat.getLongDateFormat(context).format(date)
        val timeString = DateFormat.getTimeFormat(context).format(date)
        tripDate.text = String.format(Locale.getDefault(),
                formatDateTime, dateString, timeString)

        val numWayPoint = record.visits // number of recorded points of this trip
        val fmtWayPoint = res.getQuantityString(R.plurals.format_points, (numWayPoint), (numWayPoint))
        nbWayPoint.text = String.format(Locale.getDefault(), fmtWayPoint, (numWayPoint))

        updateCommandPanel(record, false)

        // Synced trips show no thumbnail. Others show the loading tile until MapThumbUtils returns
        // a bitmap sized by thumbHeight.
        if (record.isSynced) {
            mapThumb.visibility= View.GONE
        }else {
            mapThumb.visibility = View.VISIBLE
            // set file thumb image
            mapThumb.setImageResource(R.drawable.tile_loading)
            MapThumbUtils.getMapThumb(record, thumbHeight)
            { bitmap: Bitmap ->
                if (record.timestamp == recordId) {
                    // Reached only if the holder still shows this trip. A rebind before the bitmap
                    // arrives changes the tag and drops the bitmap.
                    mapThumb.setImageBitmap(bitmap)
                }
            }
        }
    }


    /**
     * Pending records get the expanded panel and collapse icon, others the collapsed panel and
     * expand icon. With animate false the final height and background are set at once; otherwise
     * ExpandCollapseAnimation moves there.
     */
    private fun updateCommandPanel(record: TripRecord, animate: Boolean) {
        if (record.isPending) {
            // expanded panel visible
            val viewModel=AppApplication.mainViewModel
            val currentTrip=viewModel?.currentTrip
            // The trip currently recording gets the recording background and disabled share and
            // save buttons, and its panel height is left unchanged.
            if (currentTrip != null && currentTrip.timestamp == record.timestamp) {
                // current recording trip
                tripItemView.setBackgroundResource(R.color.recTripBackground)
                state.setImageDrawable(null)
                shareButton.isEnabled=false
                saveButton.isEnabled=false
            } else {
                state.setImageResource(R.drawable.ic_action_collapse)
                shareButton.isEnabled=true
                saveButton.isEnabled=true
                if (!animate) {
                    tripItemView.setBackgroundColor(lineColor)
                    tripCommand.layoutParams.height = commandHeight
                    tripItemView.requestLayout()
                } else {
                    tripCommand.startAnimation(ExpandCollapseAnimation(true))
                }
            }
        } else {
            // expanded panel hidden
            state.setImageResource(R.drawable.ic_action_expand)
            if (!animate) {
                tripItemView.setBackgroundColor(backgroundColor)
                tripCommand.layoutParams.height = 1
            } else {
                tripCommand.startAnimation(ExpandCollapseAnimation(false))
            }
        }
    }


    private fun onShareClicked(record: TripRecord) {
        val context = tripItemView.context
        if (context is AppCompatActivity && AppApplication.isReady)
            ExportTripTask(context, record).show()
    }

    private fun onEditClicked(record: TripRecord) =
            EditTripNameDialog(tripItemView.context).showEditDialog(record)

    private fun onSaveClicked(record: TripRecord) {
        val context = tripItemView.context
        if (context is AppCompatActivity && AppApplication.isReady)
            ShareTripTask(context, record).show()
    }

    fun bind(id: Long) {
        resetViews()
        itemView.tag = id
        val dbHelper = tripBddManager(itemView.context)
        val record = dbHelper.getTrip(id)
        // Fills the row only if a record exists and the tag still holds this id. Otherwise the row
        // stays in the cleared state from resetViews.
        if (record != null && recordId == id) fillViews(record)
    }


    private inner class ExpandCollapseAnimation (private val expanding:Boolean):Animation() {

        init {
            // Expanding starts from the collapsed height of 1, so the panel grows from nothing
            // over the 400 ms duration.
            if( expanding) {
                tripCommand.layoutParams.height = 1
                tripItemView.requestLayout()
            }
            duration=400
        }

        /**
         * Height and color move linearly with interpolatedTime. At 0.25 while expanding, a
         * 200-pixel panel is 50 high and each channel is three quarters background and one quarter
         * line color. Collapsing runs the same path backwards.
         */
        override fun applyTransformation(interpolatedTime: Float, t:Transformation) {
            val reverseTime=1f-interpolatedTime
            val h:Float // commandHeight window
            val r:Float // backcolor red
            val g:Float // backcolor green
            val b:Float // backcolor blue
            if( expanding) {
                h=commandHeight*interpolatedTime
                r=backgroundRed*reverseTime+lineRed*interpolatedTime
                g=backgroundGreen*reverseTime+lineGreen*interpolatedTime
                b=backgroundBlue*reverseTime+lineBlue*interpolatedTime
            }else{
                h=commandHeight*reverseTime
                r=backgroundRed*interpolatedTime+lineRed*reverseTime
                g=backgroundGreen*interpolatedTime+lineGreen*reverseTime
                b=backgroundBlue*interpolatedTime+lineBlue*reverseTime
            }
            tripCommand.layoutParams.height=max(1,h.toInt())
            // -0x1000000 sets a fully opaque alpha. Each blended channel is masked to 0..255 and
            // shifted into its ARGB position.
            tripItemView.setBackgroundColor( -0x1000000+
                    (r.toInt().and(255)).shl(16)+
                    (g.toInt().and(255)).shl(8)+
                    (b.toInt().and(255)))
            tripItemView.requestLayout()

        }
        /**
         * True because the animation changes the panel's layout height, not only how it is drawn.
         */
        override fun willChangeBounds()=true
    }


}
