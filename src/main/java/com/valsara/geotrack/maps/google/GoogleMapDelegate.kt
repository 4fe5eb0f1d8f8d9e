/*
 * Drives a Google Maps SupportMapFragment as the track map, turning the base class's callbacks
 * into markers, camera moves and overlay updates. onInit reuses or adds the tagged map fragment
 * and waits for the map asynchronously. onMapReady then fills the lateinit fields, runs setUpMap,
 * sets isReady, restores the saved camera and registers observers, and most overrides do nothing
 * or throw until that flag is set. Listeners installed in setUpMap share userGestureActive with
 * moveCamera, so automatic moves are suppressed during a user gesture. The camera is saved to
 * preferences in onUnbind and restored in onPrepare, and every camera move fires a "MapMove"
 * event.
 */
package com.valsara.geotrack.maps.google

import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.valsara.cache.Event
import com.valsara.cache.EventParams
import com.valsara.geotrack.common.Assertions
import com.valsara.geotrack.common.geoid.GeoLocation
import com.valsara.geotrack.common.geoid.GeoPoint
import com.valsara.geotrack.maps.BaseTrackMap
import com.valsara.geotrack.maps.MapViewSwitcher
import com.valsara.geotrack.maps.MarkerIcons
import com.valsara.geotrack.maps.R
import com.valsara.geotrack.maps.MapPreferencesKt
import com.valsara.geotrack.maps.notes.MapWaypointUpdater
import com.valsara.geotrack.maps.widgets.AnimatedMapView
import com.valsara.geotrack.maps.widgets.WayPointInfo
import com.valsara.geotrack.trip.beans.TripRecord
import com.valsara.geotrack.trip.beans.TripWaypoint
import kotlin.math.roundToInt

internal class GoogleMapDelegate(
      private val mapContainer: GoogleMapTouchDetector,
      private val mapManager: MapViewSwitcher,
      private val lifecycleOwner: LifecycleOwner,
      private val animatedMapView: AnimatedMapView
) : BaseTrackMap(mapContainer.context, lifecycleOwner, mapManager.mapModel) {
      /**
       * Assigned only in onMapReady; reading it earlier throws
       * UninitializedPropertyAccessException, which is why callers check isReady first.
       */
      private lateinit var mapDelegateU: GoogleMap
      /**
       * Set when a camera move starts from a user gesture, cleared by the callback registered
       * next in setUpMap.
       */
      private var userGestureActive: Boolean = false
      /**
       * Created hidden at 0,0 in setUpMap and shown by the first non-null location update.
       */
      private lateinit var positionMarker: Marker
      private lateinit var posOrientIcon: BitmapDescriptor
      private lateinit var posCenterIcon: BitmapDescriptor
      /**
       * Set by the info window adapter when a window is built, and cleared only by
       * dismissInfoWindow.
       */
      private var infoMarker: Marker? = null
      private lateinit var trackManager: TripOverlays
      private lateinit var waypoinManager: WaypointMarkers
      /**
       * Padding in pixels used by zoomToTracks; stays 0 until setUpMap runs.
       */
      private var margin: Int = 0

      override fun onInit() {
            // The lifecycle owner must be a Fragment here, or the cast throws ClassCastException.
            val fragmentManager = (lifecycleOwner as Fragment).childFragmentManager
            // Reusing the tagged fragment keeps a second map fragment from being added when the
            // fragment manager has restored its children.
            val existingFragment = fragmentManager.findFragmentByTag("GoogleMap") as SupportMapFragment?
            val fragment = if (existingFragment != null) {
                  existingFragment
            } else {
                  val createdFragment = SupportMapFragment.newInstance(null)
                  fragmentManager.beginTransaction().add(
                        mapContainer.id, createdFragment,
                        "GoogleMap"
                  ).commit()
                  createdFragment
            }
            fragment.getMapAsync(
                  object : OnMapReadyCallback {
                        override fun onMapReady(googleMap: GoogleMap) {
                              // The container must hold at most the one map view.
                              Assertions.check(
                                    mapContainer.childCount <= 1,
                                    "Too much elements in google container"
                              )
                              // The fields are assigned before setUpMap because it and its
                              // listeners use them, and isReady is set before onPrepare because
                              // onPrepare does nothing while it is false.
                              mapDelegateU = googleMap
                              trackManager = TripOverlays(googleMap)
                              waypoinManager = WaypointMarkers(googleMap)
                              mapContainer.setMap(googleMap)
                              setUpMap()

                              isReady = true
                              mapContainer.setGoogleMap(googleMap)
                              onPrepare()
                              registerObservers()
                              mapManager.refreshAfterLayout()
                        }
                  }
            )
      }


      // Automatic camera moves are skipped while the user moves the map, unless forced.
      private fun moveCamera(update: CameraUpdate, cancelTouchManagement: Boolean) {
            // zoomIn and zoomOut pass true and animate even mid-gesture; moveCameraToLocation
            // passes false, so a location arriving while the user pans is dropped.
            if (cancelTouchManagement || !userGestureActive) mapDelegateU.animateCamera(
                  update
            )
      }

      /**
       * Reads the marker's own visibility, not whether its info window is open; it is false when
       * no info marker is set.
       */
      private val isInfoMarkerShown: Boolean
            get() = infoMarker?.isVisible ?: false

      /**
       * Throws when the map is not ready, and a null location hides the marker. A NaN bearing
       * shows the centre icon unrotated. Otherwise the arrow is rotated by the heading minus the
       * map's bearing, e.g. heading 90 with map bearing 30 gives a rotation of 60.
       */
      override fun onLocationUpdate(newLocation: GeoLocation?, bearing: Float) {
            if (isReady) {
                  if (newLocation == null) {
                        positionMarker.isVisible = false
                  } else {
                        positionMarker.isVisible = true
                        positionMarker.setPosition(
                              LatLng(
                                    newLocation.latitude,
                                    newLocation.longitude
                              )
                        )
                        val rotation: Float
                        if (java.lang.Float.isNaN(bearing)) {
                              this.positionMarker.setIcon(posCenterIcon)
                              rotation = 0f
                        } else {
                              this.positionMarker.setIcon(posOrientIcon)
                              rotation = bearing - this.bearing
                        }
                        this.positionMarker.rotation = rotation
                  }
                  return
            }
            throw IllegalStateException("Map not setup")
      }

      override fun moveCameraToLocation(position: GeoLocation?, canDismissFocus: Boolean) {
            if (isReady) {
                  position?.let {
                        // && binds tighter than ||, so canDismissFocus alone is enough; without it
                        // the move needs no touch in progress and no visible info marker.
                        if (canDismissFocus || !mapContainer.isTouching && !isInfoMarkerShown) {
                              val update = CameraUpdateFactory.newLatLng(
                                    LatLng(
                                          position.latitude,
                                          position.longitude
                                    )
                              )
                              moveCamera(update, false)
                        }
                        return
                  }
                  return
            }
      }

      override fun onWaypointPlaced(
            waypointRecord: TripWaypoint,
            icons: MarkerIcons
      ) {
            waypoinManager.addWaypoint(waypointRecord, icons)
      }

      /**
       * Records that fail extendBounds are skipped, and the camera moves only if at least one was
       * added, since building an empty LatLngBounds.Builder throws. The move is immediate and
       * ignores userGestureActive.
       */
      override fun zoomToTracks(records: Array<TripRecord>) {
            if (isReady) {
                  val bounds = LatLngBounds.Builder()
                  var anyAdded = false
                  records.forEach { record ->
                        val isValid = extendBounds(record, bounds)
                        if (isValid) {
                              anyAdded = true
                        }
                  }
                  if (anyAdded) {
                        val update = CameraUpdateFactory.newLatLngBounds(
                              bounds.build(),
                              margin
                        )
                        mapDelegateU.moveCamera(update)
                  }
            }
      }

      override fun onTripRemoved(tripId: Long) {
            trackManager.clearTrip(tripId)
      }

      override fun getDisplayedTripIds(): LongArray = trackManager.getTripIds()

      override fun zoomIn() {
            if (isReady) {
                  val update = CameraUpdateFactory.zoomIn()
                  moveCamera(update, true)
            }
      }

      override fun onTripSelected(tripId: Long) {
            val path = mapModel.getTripMap(tripId)
            if (path != null) trackManager.showTrip(tripId, path)
      }

      override fun stop() {
            super.stop()
            mapContainer.resetTouch()
      }

      /**
       * Returns true only when the dismissed marker carried a TripWaypoint tag, and false when no
       * info marker was set; onPos uses this to decide whether to hide animatedMapView.
       */
      override fun dismissInfoWindow(): Boolean {
            val activeInfoMarker = infoMarker ?: return false

            infoMarker = null
            activeInfoMarker.hideInfoWindow()
            mapContainer.setTarget(null, null)
            return activeInfoMarker.tag is TripWaypoint
      }

      override fun onTripCentered(tripId: Long) {
            val path = mapModel.getTripMap(tripId)
            if (path != null) trackManager.updateTrip(tripId, path)
      }

      override fun onWaypointRemoved(waypointId: Long) {
            waypoinManager.removeWaypoint(waypointId)
      }

      override fun zoomOut() {
            if (isReady) {
                  val update = CameraUpdateFactory.zoomOut()
                  moveCamera(update, true)
            }
      }

      /**
       * Restores the camera position and zoom stored by onUnbind; onMapReady calls it right after
       * isReady is set.
       */
      override fun onPrepare() {
            if (isReady) {
                  val preferences = MapPreferencesKt.mapPreferences(context)
                  val preferencesPosition = LatLng(
                        preferences.mapLatitude.toDouble(),
                        preferences.mapLongitude.toDouble()
                  )
                  val cameraZoom = preferences.mapZoom
                  mapDelegateU.moveCamera(
                        CameraUpdateFactory.newCameraPosition(
                              CameraPosition.fromLatLngZoom(preferencesPosition, cameraZoom)
                        )
                  )
            }
      }

      /**
       * Saves the camera target and zoom so onPrepare can restore them, with the coordinates
       * narrowed from Double to Float.
       */
      override fun onUnbind() {
            if (isReady) {
                  val position = mapDelegateU.cameraPosition
                  val target = position.target
                  val preferences = MapPreferencesKt.mapPreferences(context)
                  preferences.setMapLatitude(target.latitude.toFloat())
                  preferences.setMapLongitude(target.longitude.toFloat())
                  preferences.setMapZoom(position.zoom)
            }
      }

      /**
       * Applies the base class's bearing to the camera and keeps its target, zoom and tilt. It
       * then replays the last location with the sensor azimuth, so the arrow's rotation follows
       * the new map bearing, and it throws if the map is not ready.
       */
      override fun onMapRotated() {
            if (isReady) {
                  val prevPosition = mapDelegateU.cameraPosition
                  val updatedPosition = CameraPosition.builder(prevPosition).bearing(this.bearing)
                        .build()
                  mapDelegateU.moveCamera(CameraUpdateFactory.newCameraPosition(updatedPosition))
                  if (isReady) {
                        val lastLocation = if (locationSensor != null) locationSensor!!.lastLocation else null
                        val azimuth =
                              if (orientationSensor != null) orientationSensor!!.azimuth else Float.NaN
                        if (lastLocation != null && !java.lang.Float.isNaN(azimuth)) {
                              onLocationUpdate(lastLocation, azimuth)
                        }
                  }
            } else {
                  throw IllegalStateException("Map not setup")
            }
      }

      private fun onPos(lng: LatLng) {
            // A map tap first closes any info window; animatedMapView is hidden only when the
            // closed window did not belong to a waypoint or there was none.
            if (!dismissInfoWindow()) {
                  animatedMapView.hide()
            }
      }

      /**
       * Publishes the camera centre and zoom as a "MapMove" event; it runs on every camera move,
       * at the end of setUpMap and from start.
       */
      private fun refreshTrips() {
            if (isReady) {
                  val position = mapDelegateU.cameraPosition
                  val center = GeoPoint(position.target.latitude, position.target.longitude)
                  val params = EventParams()
                        .add("geoPoint", center)
                        .add("zoom", position.zoom.toDouble())
                  Event.fire("MapMove", params)
            }
      }

      /**
       * Runs once from onMapReady, before isReady is set.
       */
      private fun setUpMap() {
            mapDelegateU.setOnMapClickListener(object : GoogleMap.OnMapClickListener {
                  override fun onMapClick(lng: LatLng) {
                        onPos(lng)
                  }
            })
            mapDelegateU.setOnCameraMoveStartedListener(object : GoogleMap.OnCameraMoveStartedListener {
                  override fun onCameraMoveStarted(reason: Int) {
                        // Only gestures set the flag, and the idle callback clears it once the
                        // camera stops, so it also covers a fling after the finger lifts.
                        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) userGestureActive = true
                  }
            })
            mapDelegateU.setOnCameraIdleListener(object : GoogleMap.OnCameraIdleListener {
                  override fun onCameraIdle() {
                        userGestureActive = false
                  }
            })
            mapDelegateU.setOnCameraMoveListener(object : GoogleMap.OnCameraMoveListener {
                  override fun onCameraMove() {
                        refreshTrips()
                  }
            })
            positionMarker = mapDelegateU.addMarker(
                  MarkerOptions()
                        .position(LatLng(0.0, 0.0))
                        .draggable(false)
                        .anchor(0.5f, 0.5f)
                        .visible(false)
            )
            posOrientIcon = BitmapDescriptorFactory.fromResource(R.drawable.my_pos_arrow)
            posCenterIcon = BitmapDescriptorFactory.fromResource(R.drawable.my_pos_center)
            mapDelegateU.setInfoWindowAdapter(WaypointInfoWindowAdapter())
            mapDelegateU.setOnInfoWindowClickListener(InfoWindowClickHider)
            mapDelegateU.setOnMapLongClickListener(object : GoogleMap.OnMapLongClickListener {
                  override fun onMapLongClick(latLng: LatLng) {
                        // A long press opens the updater for the nearest waypoint marker, if any,
                        // and closes that marker's info window.
                        waypoinManager.findNearestMarker(latLng)?.let {
                              if (it.tag is TripWaypoint) {
                                    MapWaypointUpdater(context)
                                          .update((it.tag as TripWaypoint?)!!)
                                    it.hideInfoWindow()
                              }
                        }
                  }

            })
            mapDelegateU.setOnMarkerClickListener(object : GoogleMap.OnMarkerClickListener {
                  override fun onMarkerClick(marker: Marker): Boolean {
                        // Returning false keeps the default behaviour for waypoint markers: the
                        // camera centres and the info window opens. Other markers are consumed,
                        // after the nearest waypoint's window is shown and the camera is animated
                        // to the clicked marker.
                        if (marker.tag is TripWaypoint) {
                              return false
                        } else {
                              val nearestWaypointMarker =
                                    waypoinManager.findNearestMarker(marker.position)
                              if (nearestWaypointMarker != null) {
                                    nearestWaypointMarker.showInfoWindow()
                                    mapDelegateU.animateCamera(CameraUpdateFactory.newLatLng(marker.position))
                              }
                              return true
                        }
                  }
            })
            val paddingPixels =
                  context.resources.getDimension(R.dimen.default_margin)
            // The dimension is already in pixels; it is only rounded.
            margin = (
                  paddingPixels
            ).roundToInt()
            // Turns off the map's built-in controls and buttons.
            val ui = mapDelegateU.uiSettings
            ui.isMyLocationButtonEnabled = false
            ui.isIndoorLevelPickerEnabled = false
            ui.isZoomControlsEnabled = false
            ui.isMapToolbarEnabled = false
            ui.isCompassEnabled = false
            refreshTrips()
      }

      inner class WaypointInfoWindowAdapter : GoogleMap.InfoWindowAdapter {
            /**
             * Every marker gets a WayPointInfo view and becomes infoMarker, but only waypoint
             * markers have it bound and registered as the container's touch target.
             */
            override fun getInfoWindow(marker: Marker): View {
                  infoMarker = marker
                  val wayPointInfo = WayPointInfo(context)
                  if (marker.tag is TripWaypoint) {
                        val trackWaypoint = marker.tag as TripWaypoint?
                        wayPointInfo.bind(trackWaypoint!!)
                        mapContainer.setTarget(
                              marker,
                              wayPointInfo.view
                        )
                  }
                  return wayPointInfo.view
            }

            /**
             * Never consulted while getInfoWindow returns a view, which it always does.
             */
            override fun getInfoContents(marker: Marker): View? {
                  return null
            }
      }

      companion object {
            /**
             * Returns false and adds nothing if latitude, longitude, altitude or accuracy is NaN;
             * otherwise it includes four points and returns true.
             */
            private fun extendBounds(record: TripRecord, bounds: LatLngBounds.Builder): Boolean {
                  if (!java.lang.Double.isNaN(
                              record.latitude.toDouble()
                        ) && !java.lang.Double.isNaN(
                              record.longitude.toDouble()
                        ) && !java.lang.Double.isNaN(
                              record.altitude.toDouble()
                        ) && !java.lang.Double.isNaN(
                              record.accuracy.toDouble()
                        )
                  ) {
                        bounds.include(
                              LatLng(
                                    record.latitude.toDouble(),
                                    record.altitude.toDouble()
                              )
                        )
                        bounds.include(
                              LatLng(
                                    record.latitude.toDouble(),
                                    record.accuracy.toDouble()
                              )
                        )
                        bounds.include(
                              LatLng(
                                    record.longitude.toDouble(),
                                    record.altitude.toDouble()
                              )
                        )
                        bounds.include(
                              LatLng(
                                    record.longitude.toDouble(),
                                    record.accuracy.toDouble()
                              )
                        )
                        return true
                  } else {
                        return false
                  }
            }
      }

      override fun getWaypointIds(tripId: Long): LongArray {
            return waypoinManager.getWaypointIdsForTrip(tripId)
      }

      /**
       * Refreshing here fires a "MapMove" event for the current camera, but only once the map is
       * ready.
       */
      override fun start() {
            super.start()
            refreshTrips()
      }
}
