package com.valsara.geotrack.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import com.valsara.geotrack.R
import com.valsara.geotrack.activity.ads.StatRecyclerViewAdapter
import com.valsara.geotrack.activity.ads.StatViewModel
import com.norrifen.widget.EmptyRecyclerView

/**
 * The drawer's Stats entry: the stats list of the selected trips (the stats tab's layout, model and
 * adapter) in a screen of its own. StatFragment itself runs only inside MainActivity.
 */
class StatActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_main_stat)

        val model = ViewModelProviders.of(this).get(StatViewModel::class.java)
        val recyclerView = findViewById<EmptyRecyclerView>(R.id.itemList)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.emptyView = findViewById(R.id.empty)
        // The adapter's observers follow this activity's lifecycle and end with it.
        recyclerView.adapter = StatRecyclerViewAdapter(this, model)
    }
}
