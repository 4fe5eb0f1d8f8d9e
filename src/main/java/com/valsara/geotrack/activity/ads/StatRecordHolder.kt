/*
 * Fills one row of a trip statistics list from a trip id and keeps the row correct while holders
 * are recycled. bind() clears the row, loads the trip synchronously and shows its basic fields
 * through bindRecord(). It then collects the statistics in a background coroutine and hands them
 * to the three update methods on the main thread. The item view's tag holds the current id, so
 * late results meant for an earlier trip are dropped. Axis clicks flip the trip's
 * distance/duration mode and redraw. Long clicks open FullGraphActivity with the chosen series.
 */
package com.valsara.geotrack.activity.ads

import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.valsara.geotrack.R
import com.valsara.geotrack.activity.FullGraphActivity
import com.valsara.geotrack.activity.widget.GeoTrackGraph
import com.valsara.geotrack.application.AppApplication
import com.valsara.geotrack.util.MapThumbUtils
import com.valsara.geotrack.common.Units
import com.valsara.geotrack.model.beans.TripStats
import com.valsara.geotrack.trip.beans.TripRecord
import com.valsara.geotrack.trip.bdd.tripBddManager
import com.valsara.geotrack.tracking.export.TripDataCollector

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StatRecordHolder(statItemView: View) : RecyclerView.ViewHolder(statItemView) {
    /**
     * Set by bindRecord() and cleared by resetViews(); every listener and update method reads it
     * into a local and does nothing while it is null.
     */
    private var record: TripRecord? = null
    /**
     * Stays null until the background collection for the current id finishes, so graphs and
     * speed/altitude texts stay blank until then.
     */
    private var stats: TripStats? = null
    private val mapThumb: ImageView = statItemView.findViewById(R.id.mapThumb)
    private val tripName: TextView = statItemView.findViewById(R.id.tripName)
    private val tripLength: TextView = statItemView.findViewById(R.id.tripLength)
    private val tripDuration: TextView = statItemView.findViewById(R.id.tripDuration)

    private val maxSpeed: TextView = statItemView.findViewById(R.id.maxSpeed)
    private val averageSpeed: TextView = statItemView.findViewById(R.id.averageSpeed)
    private val speedGraph: GeoTrackGraph = statItemView.findViewById(R.id.speedGraph)
    private val speedGraphAxis: ImageView = statItemView.findViewById(R.id.speedGraphAxis)

    private val maxAlt: TextView = statItemView.findViewById(R.id.maxAlt)
    private val minAlt: TextView = statItemView.findViewById(R.id.minAlt)
    private val altitudeGraph: GeoTrackGraph = statItemView.findViewById(R.id.altitudeGraph)
    private val altitudeGraphAxis: ImageView = statItemView.findViewById(R.id.altitudeGraphAxis)
    private val climb: TextView = statItemView.findViewById(R.id.climb)
    private val descent: TextView = statItemView.findViewById(R.id.descent)

    private val stepsLayout: View = statItemView.findViewById(R.id.stepsLayout)
    private val steps: TextView = statItemView.findViewById(R.id.steps)
    private val stepsGraph: GeoTrackGraph = statItemView.findViewById(R.id.stepsGraph)

    private val tripLengthUnit: TextView = statItemView.findViewById(R.id.tripLengthUnit)
    private val averageSpeedUnit: TextView = statItemView.findViewById(R.id.averageSpeedUnit)
    private val maxSpeedUnit: TextView = statItemView.findViewById(R.id.maxSpeedUnit)
    private val maxAltUnit: TextView = statItemView.findViewById(R.id.maxAltUnit)
    private val minAltUnit: TextView = statItemView.findViewById(R.id.minAltUnit)
    private val climbUnit: TextView = statItemView.findViewById(R.id.climbUnit)
    private val descentUnit: TextView = statItemView.findViewById(R.id.descentUnit)

    /**
     * These formats carry no unit; units come from the separate label views filled by
     * setUnitLabels().
     */
    private val distFormat = statItemView.resources.getString(R.string.format_dist_no_unit)
    private val speedFormat = statItemView.resources.getString(R.string.format_speed_no_unit)
    private val altFormat = statItemView.resources.getString(R.string.format_alt_no_unit)
    private val thumbHeight: Int

    // The item view's tag holds the id of the currently bound trip; async results for another id are discarded
    private val itemTag: Long get() = itemView.tag as Long

    init {
        // Stores a Long so the cast in itemTag works even before the first bind().
        itemView.tag = -1L

        setUnitLabels()

        // toggleSpeedDistance() flips the mode on the record and returns the new value, which
        // picks the axis icon. If stats have not arrived yet, updateSpeedTexts() returns early and
        // only the icon changes.
        speedGraphAxis.setOnClickListener {
            val currRecord = record
            if (currRecord != null) {
                val speedDistance = currRecord.toggleSpeedDistance()
                speedGraphAxis.setImageResource(if (speedDistance) R.drawable.ic_distance else R.drawable.ic_duration)
                updateSpeedTexts()
            }
        }

        // Returns true only when the full graph was launched, so the long press is consumed just
        // in that case.
        speedGraph.setOnLongClickListener {
            val currStats = stats
            val currRecord = record

            if (currStats != null && currRecord != null) {
                val title = statItemView.context.getString(R.string.SpeedTitle)
                showFullGraph(title, Units.INSTANCE.speedUnitLabel, Units.INSTANCE.speedFactor, currRecord.isSpeedDistance, currStats.speeds)

                true
            } else {
                false
            }
        }

        altitudeGraphAxis.setOnClickListener {
            val currRecord = record
            if (currRecord != null) {
                val altitudeDistance = currRecord.toggleAltitudeDistance()
                altitudeGraphAxis.setImageResource(if (altitudeDistance) R.drawable.ic_distance else R.drawable.ic_duration)
                updateAltitudeTexts()
            }
        }

        altitudeGraph.setOnLongClickListener {
            val currStats = stats
            val currRecord = record

            if (currStats != null && currRecord != null) {
                val title = statItemView.context.getString(R.string.AltTitle)
                showFullGraph(title, Units.INSTANCE.altUnitLabel, Units.INSTANCE.altFactor, currRecord.isAltitudeDistance, currStats.altitudes)
                true
            } else {
                false
            }
        }

        // Returns false even after launching the full graph, so this long press is always reported
        // as not consumed. Steps use an empty unit label and a factor of 1.
        stepsGraph.setOnLongClickListener {
            val currStats = stats
            currStats?.let {
                val title = statItemView.context.getString(R.string.StepTitle)
                showFullGraph(title, "", 1f, true, it.steps)
            }
            false
        }

        // Measuring with zero specs (unspecified) gives the thumbnail's own height before any
        // layout pass; that height is passed as the map thumbnail size.
        mapThumb.measure(0, 0)
        thumbHeight = mapThumb.measuredHeight
    }

    /**
     * Clears both the state and every view, so a recycled holder shows no values from its previous
     * trip while new data loads.
     */
    private fun resetViews() {
        record = null
        stats = null

        tripName.text = ""
        tripLength.text = ""
        tripDuration.text = ""
        mapThumb.setImageResource(R.drawable.tile_loading)

        maxSpeed.text = ""
        averageSpeed.text = ""
        speedGraph.clear()

        maxAlt.text = ""
        minAlt.text = ""
        climb.text = ""
        descent.text = ""
        altitudeGraph.clear()

        steps.text = ""
        stepsGraph.clear()
    }

    private fun setUnitLabels() {
        tripLengthUnit.text = Units.INSTANCE.distanceUnitLabel
        averageSpeedUnit.text = Units.INSTANCE.speedUnitLabel
        maxSpeedUnit.text = Units.INSTANCE.speedUnitLabel
        maxAltUnit.text = Units.INSTANCE.altUnitLabel
        minAltUnit.text = Units.INSTANCE.altUnitLabel
        climbUnit.text = Units.INSTANCE.altUnitLabel
        descentUnit.text = Units.INSTANCE.altUnitLabel
    }

    /**
     * Stored values are multiplied by the current unit factor before formatting. The graph
     * receives the inverse of the record's distance flag together with the distance and speed
     * factors.
     */
    private fun updateSpeedTexts() {
        val currRecord = record ?: return
        val currStats = stats ?: return
        val speedFactor = Units.INSTANCE.speedFactor
        val locale = Locale.getDefault()

        maxSpeed.text = String.format(locale, speedFormat, currStats.maxSpeed * speedFactor)
        averageSpeed.text = String.format(locale, speedFormat, currStats.averageSpeed * speedFactor)
        speedGraph.showTripData(currStats.speedLists, !currRecord.isSpeedDistance,
            Units.INSTANCE.distanceUnitLabel, Units.INSTANCE.distanceFactor, Units.INSTANCE.speedFactor
        )
    }

    /**
     * Uses the same pattern as updateSpeedTexts(): climb and descent are scaled by the same
     * altitude factor as the extremes.
     */
    private fun updateAltitudeTexts() {
        val currRecord = record ?: return
        val currStats = stats ?: return
        val locale = Locale.getDefault()
        val altFactor = Units.INSTANCE.altFactor

        maxAlt.text = String.format(locale, altFormat, currStats.maxAltitude * altFactor)
        minAlt.text = String.format(locale, altFormat, currStats.minAltitude * altFactor)
        altitudeGraph.showTripData(currStats.altitudeLists, !currRecord.isAltitudeDistance,
            Units.INSTANCE.distanceUnitLabel, Units.INSTANCE.distanceFactor, Units.INSTANCE.altFactor
        )
        climb.text = String.format(locale, altFormat, currStats.ascent * altFactor)
        descent.text = String.format(locale, altFormat, currStats.descent * altFactor)
    }

    /**
     * Draws the graph only when calories is non-zero. This matches bindRecord(), which hides
     * stepsLayout in that case.
     */
    private fun updateStepsGraph() {
        val currRecord = record ?: return
        val currStats = stats ?: return

        if (currRecord.calories != 0) {
            stepsGraph.showTripData(currStats.stepLists, false,
                Units.INSTANCE.distanceUnitLabel, Units.INSTANCE.distanceFactor, 1f
            )
        }
    }

    /**
     * Sets the thumbnail to the loading tile first, so an old bitmap never shows while the new one
     * is produced.
     */
    private fun bindRecord(record: TripRecord) {
        this.record = record

        tripName.text = record.name
        tripLength.text = String.format(Locale.getDefault(), distFormat, record.speed * Units.INSTANCE.distanceFactor)
        tripDuration.text = record.formatDuration()
        mapThumb.setImageResource(R.drawable.tile_loading)

        // For a synced record the method stops here. The thumbnail, axis icons and steps row are
        // then left as resetViews() and earlier binds set them.
        if (record.isSynced) {
            return
        }

        // The callback may run after the holder was rebound, so the bitmap is applied only when
        // record.timestamp equals the tag at that moment.
        MapThumbUtils.getMapThumb(record, thumbHeight) { bitmap: Bitmap ->
            if (record.timestamp == itemTag) {
                mapThumb.setImageBitmap(bitmap)
            }
        }

        speedGraphAxis.setImageResource(if (record.isSpeedDistance) R.drawable.ic_distance else R.drawable.ic_duration)
        altitudeGraphAxis.setImageResource(if (record.isAltitudeDistance) R.drawable.ic_distance else R.drawable.ic_duration)

        stepsLayout.visibility = if (record.calories == 0) View.GONE else View.VISIBLE
        // The steps text shows calories as a plain integer.
        steps.text = String.format(Locale.getDefault(),"%1\$d", record.calories)
    }

    /**
     * isDistance is inverted before it is stored as XIsDistance, the same inversion the inline
     * graphs get. The points go through AppApplication.pendingValue rather than the intent.
     */
    private fun showFullGraph(graphType: String, unit: String, coeff: Float, isDistance: Boolean, points: List<List<TripStats.StatPoint?>>) {
        val currRecord = record ?: return

        val context = itemView.context
        val fullIntent = Intent(context, FullGraphActivity::class.java)
        fullIntent.putExtra("GraphType", graphType)
        fullIntent.putExtra("GraphYUnit", unit)
        fullIntent.putExtra("GraphYCoeff", coeff)
        fullIntent.putExtra("GraphRecName", currRecord.name)
        fullIntent.putExtra("XIsDistance", !isDistance)
        // Must be set before startActivity so the value is in place when the activity reads it. A
        // second launch overwrites it.
        AppApplication.pendingValue = points
        context.startActivity(fullIntent)
    }

    /**
     * Must run on the main thread, because it touches views and loads the trip before launching
     * any coroutine.
     */
    fun bind(id: Long) {
        resetViews()
        // Runs again on every bind so the labels follow the current Units settings when a holder
        // is reused.
        setUnitLabels()
        // The tag is set before any async work starts. Every later staleness check compares
        // against this value.
        itemView.tag = id

        val context = itemView.context
        val tripBdd = tripBddManager(context)
        // Runs on the calling thread. If no trip is found, the row stays in its reset state and no
        // collection starts.
        val record = tripBdd.getTrip(id)
        if(record != null) {
            bindRecord(record)

            // collect() runs on GlobalScope's default dispatcher, and only the view updates switch
            // back to Main.
            GlobalScope.launch {
                val statsFactory = TripDataCollector.FACTORY
                val collectedStats = statsFactory.collect(record)
                withContext(Dispatchers.Main) {
                    // Example: bind(42) starts a collection, then the holder is rebound with
                    // bind(7). When the trip 42 result arrives, the tag reads 7, so stats and
                    // views are left alone.
                    if (itemTag == id) {
                        stats = collectedStats
                        updateSpeedTexts()
                        updateAltitudeTexts()
                        updateStepsGraph()
                    }
                }
            }
        }
    }
}
