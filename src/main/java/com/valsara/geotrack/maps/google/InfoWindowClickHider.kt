/*
 * Hides a marker's info window on click; GoogleMapDelegate registers this single shared listener.
 */
package com.valsara.geotrack.maps.google

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker

internal object InfoWindowClickHider : GoogleMap.OnInfoWindowClickListener {
      override fun onInfoWindowClick(marker: Marker) {
            marker.hideInfoWindow()
      }
}
