// Stand-in for the Google Maps SDK's map fragment (the renderer lives in Google Play services,
// absent here): a plain view standing for the map, and a GoogleMap over it handed to each
// OnMapReadyCallback once the view exists.
package com.google.android.gms.maps

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

class GoogleMapOptions

class SupportMapFragment : Fragment() {
    private var map: GoogleMap? = null
    private val waiting = ArrayList<OnMapReadyCallback>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        View(inflater.context)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val created = GoogleMap(view)
        map = created
        waiting.forEach { it.onMapReady(created) }
        waiting.clear()
    }

    fun getMapAsync(callback: OnMapReadyCallback) {
        val ready = map
        if (ready != null) callback.onMapReady(ready) else waiting += callback
    }

    companion object {
        @JvmStatic fun newInstance(options: GoogleMapOptions?) = SupportMapFragment()
    }
}
