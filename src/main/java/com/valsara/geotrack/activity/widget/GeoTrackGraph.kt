/*
 * Draws trip statistics as a line chart, with one line per non-empty inner list of points.
 * showTripData clears the chart and chooses the x-axis mode, then builds the data sets and hands
 * them to the chart. In distance mode, x is the point's distance times distUnits and the lines are
 * cubic Bézier curves. Otherwise x is the point's time, unscaled. Both builders multiply y by
 * rpmUnits.
 */
package com.valsara.geotrack.activity.widget

import android.content.Context
import android.util.AttributeSet
import com.github.mikephil.charting.animation.Easing
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.valsara.geotrack.R
import com.valsara.geotrack.model.beans.TripStats
import com.norrifen.util.AndroidUtils
import java.util.Locale

class GeoTrackGraph @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LineChart(context, attrs, defStyleAttr) {

    /**
     * These resource values are read once, at construction, and reused on every call.
     */
    private val lineColor = AndroidUtils.getCompatColor(context, R.color.graphLineColor)
    private val formatDistance = this.resources.getString(R.string.format_distance)
    private val strDuration = this.resources.getString(R.string.duration)

    fun showTripData(data: List<List<TripStats.StatPoint>>, isDistance: Boolean, distUnit: String, distUnits: Float, rpmUnits: Float, ) {

        // The chart is cleared before the empty check, so an empty list leaves a blank chart
        // instead of stale lines.
        clear()

        if (data.isEmpty()) {
            return
        }

        setDragEnabled(true)
        setScaleEnabled(true)
        setPinchZoom(true)
        setDoubleTapToZoomEnabled(true)
        legend.setEnabled(false)

        val description = Description()
        val formatter: IAxisValueFormatter
        val dataSets: Array<LineDataSet>

        if (isDistance) {
            // distUnit is filled into the distance format string, which becomes the chart's
            // description text.
            description.text = String.format(Locale.getDefault(), formatDistance, distUnit)
            formatter = DecimalValueFormatter()
            dataSets = buildBezierDataSets(data, distUnits, rpmUnits)
        } else {
            description.text = strDuration
            formatter = ElapsedTimeFormatter()
            dataSets = buildDataSets(data, rpmUnits)
        }

        xAxis.position = XAxis.XAxisPosition.BOTTOM
        xAxis.valueFormatter = formatter
        setDescription(description)
        axisRight.setEnabled(false)
        // The animation is started before setData, and the new data is then drawn with it.
        animateX(500, Easing.EasingOption.EaseInElastic)
        // Each array element becomes one line. If every inner list was empty, LineData gets no
        // sets.
        setData(LineData(*dataSets))
    }

    private fun buildDataSets(data: List<List<TripStats.StatPoint>>, scale: Float): Array<LineDataSet> {

        val dataSets: ArrayList<LineDataSet> = ArrayList<LineDataSet>()

        var entries: ArrayList<Entry>

        for (points in data) {

            // Empty inner lists are skipped, so each LineDataSet has at least one entry.
            if (points.isEmpty()) {
                continue
            }

            entries = ArrayList<Entry>(points.size)

            for (point in points) {
                // For example, time 120 and value 2 with scale 1.5 give Entry(120f, 3f).
                entries.add(Entry(point.time.toFloat(), point.value * scale))
            }

            LineDataSet(entries, "Stats").also {
                it.setDrawCircles(false)
                it.setColor(lineColor)
                it.setDrawValues(false)
                it.setLineWidth(3f)

                dataSets.add(it)
            }
        }

        return dataSets.toTypedArray()
    }

    private fun buildBezierDataSets(data: List<List<TripStats.StatPoint>>, distScale: Float, rpmScale: Float): Array<LineDataSet> {

        val dataSets = ArrayList<LineDataSet>()
        var entries: ArrayList<Entry>

        for (points in data) {

            if (points.isEmpty()) {
                continue
            }

            entries = ArrayList<Entry>(points.size)
            for (point in points) {
                // For example, distance 4 with distScale 0.5 and value 10 with rpmScale 2 give
                // Entry(2f, 20f).
                entries.add(Entry(point.distance * distScale, point.value * rpmScale))
            }

            LineDataSet(entries, "Stats").also {

                it.mode = LineDataSet.Mode.CUBIC_BEZIER

                it.setDrawCircles(false)

                it.setColor(lineColor)

                it.setDrawValues(false)

                it.setLineWidth(3f)
                dataSets.add(it)
            }
        }

        return dataSets.toTypedArray()
    }
}
