package com.valsara.geotrack.maps

/** The name MapViewSwitcher gives the map interface. */
typealias IMapView = MapView
