/*
 * Shows the trip ids held by a TripViewModel as RecyclerView rows and keeps the rows in step with
 * the model. Each row is bound from the model's id at that position. Four model LiveData fields
 * are observed with the fragment as owner, and each is turned into one notify call: totals
 * refreshes everything, distance inserts, duration changes and count removes the row at the posted
 * position. unregisterObservers detaches the same four observer instances.
 */
package com.valsara.geotrack.activity.ads

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.valsara.geotrack.R
import com.norrifen.livedata.NonNegativeIntObserver
import com.norrifen.livedata.TrueObserver

class TripAdapter(tripFragment: Fragment, private val tripModel: TripViewModel) : RecyclerView.Adapter<TripViewHolder>() {

    /**
     * Tracks the size of the model's selectedIds, so it always matches the list getTripId indexes
     * into.
     */
    override fun getItemCount(): Int = tripModel.tripCount

    override fun onBindViewHolder(holder: TripViewHolder, position: Int) {
        holder.bind(tripModel.getTripId(position))
    }

    /**
     * attachToRoot is false because the RecyclerView attaches the row itself; the cast throws
     * ClassCastException if the layout root is not a ViewGroup.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TripViewHolder =
        TripViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.fragment_trip, parent, false) as ViewGroup
        )

    /**
     * Fires a full rebind, which the model triggers once all stored trip ids have been loaded.
     */
    private val dataObserver = TrueObserver {
        this@TripAdapter.notifyDataSetChanged()
    }

    private val insertObserver = NonNegativeIntObserver { position ->
        require(position>=0) {"Insertion position should be >=0"}
        notifyItemInserted(position)
    }

    private val updateObserver = NonNegativeIntObserver { position ->
        require(position >= 0) {"Update position should be >=0"}
        notifyItemChanged(position)
    }

    private val removeObserver = NonNegativeIntObserver { position ->
        require(position >= 0) {"Remove position should be >=0"}
        notifyItemRemoved(position)
    }

    init {
        tripModel.totals.observe(tripFragment, dataObserver)
        tripModel.distance.observe(tripFragment, insertObserver)
        tripModel.duration.observe(tripFragment, updateObserver)
        tripModel.count.observe(tripFragment, removeObserver)
    }

    /**
     * Each observer is removed by the same instance that init registered.
     */
    fun unregisterObservers() {
        tripModel.totals.removeObserver(dataObserver)
        tripModel.distance.removeObserver(insertObserver)
        tripModel.duration.removeObserver(updateObserver)
        tripModel.count.removeObserver(removeObserver)
    }


}
