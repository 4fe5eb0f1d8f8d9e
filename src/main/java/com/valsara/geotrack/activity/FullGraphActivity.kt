package com.valsara.geotrack.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.valsara.geotrack.activity.widget.GeoTrackGraph
import com.valsara.geotrack.application.AppApplication
import com.valsara.geotrack.common.Units
import com.valsara.geotrack.model.beans.TripStats

/**
 * One stats graph full screen. StatRecordHolder hands the points over in AppApplication.pendingValue
 * and puts in the intent the graph's title (GraphType), its y unit and scale (GraphYUnit,
 * GraphYCoeff), the trip name (GraphRecName) and whether the x axis is distance (XIsDistance).
 */
class FullGraphActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val graph = GeoTrackGraph(this)
        setContentView(graph)

        val graphType = intent.getStringExtra("GraphType") ?: ""
        val unit = intent.getStringExtra("GraphYUnit") ?: ""
        title = if (unit.isEmpty()) graphType else "$graphType ($unit)"
        supportActionBar?.subtitle = intent.getStringExtra("GraphRecName")

        @Suppress("UNCHECKED_CAST")
        val points = AppApplication.pendingValue as? List<List<TripStats.StatPoint>> ?: emptyList()
        graph.showTripData(points, intent.getBooleanExtra("XIsDistance", false),
            Units.INSTANCE.distanceUnitLabel, Units.INSTANCE.distanceFactor, intent.getFloatExtra("GraphYCoeff", 1f))
    }
}
