/*
 * Keeps one of two map implementations, a Google-based one and an OSM one, behind IMapView,
 * choosing from the map preferences at construction and again on switchMapProvider. Each
 * implementation is created lazily on first access, and a ready flag records whether that has
 * happened. setActive starts or stops the current map and replays trip selections gathered while
 * inactive. Construction registers with MapSourceManager and TripNotifier and must run on the main
 * thread; unregister removes both registrations.
 */
package com.valsara.geotrack.maps

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.lifecycle.LifecycleOwner
import com.valsara.geotrack.maps.google.GoogleMapDelegate
import com.valsara.geotrack.maps.google.GoogleMapTouchDetector
import com.valsara.geotrack.maps.osm.OsmMap
import com.valsara.geotrack.maps.widgets.AnimatedMapView
import com.valsara.geotrack.sensor.locationSensor
import com.valsara.geotrack.trip.TripListener
import com.valsara.geotrack.trip.TripNotifier
import com.valsara.geotrack.trip.bdd.tripBddManager
import com.valsara.geotrack.trip.beans.TripRecord
import com.norrifen.threads.assertMainThread

class MapViewSwitcher(mapViewGroup: ViewGroup, lifecycleOwner: LifecycleOwner, val mapModel: MapViewModel, animatedMapView: AnimatedMapView, private val googleMapContainer: GoogleMapTouchDetector, private val osmMapContainer: FrameLayout, private val myPosition: ImageView, zoomIn: ImageView, zoomOut: ImageView) {
    private val context = mapViewGroup.context
    // Collects trip selection changes while the map is not active
    private val tripListener = object : TripListener {
        // Ordered list, so a trip included twice is stored twice and one removal drops only its
        // first occurrence.
        val selectedIds = ArrayList<Long>()

        override fun onTripFlagChanged(tripId: Long, include: Boolean) {
            // Only changes made while the map is inactive are recorded here.
            if (active) return
            if (include) selectedIds.add(tripId) else selectedIds.remove(tripId)
        }
    }
    /**
     * Reading googleMap or osmMap runs these blocks, so each flag becomes true exactly when its
     * map is built.
     */
    private val googleMapLazy = lazy {
        googleMapReady = true
        GoogleMapDelegate(googleMapContainer, this, lifecycleOwner, animatedMapView)
    }
    private val osmMapLazy = lazy {
        osmMapReady = true
        OsmMap(osmMapContainer, this, lifecycleOwner, animatedMapView)
    }
    /**
     * These flags let switchMapProvider destroy the other map only if it exists, since reading its
     * property would otherwise create it.
     */
    private var googleMapReady = false
    private var osmMapReady = false

    private var usingGoogleMap = false
    private var active = false
    private var currentMap: IMapView

    /**
     * Only the OSM container changes here, and the Google container is left untouched; while
     * active the change is animated, otherwise alpha and visibility are set directly.
     */
    private fun animateMapVisibility() {
        if (usingGoogleMap) {
            if (active) {
                osmMapContainer.animate().cancel()
                // Hides the container once the fade-out finishes.
                osmMapContainer.animate().alpha(0f).setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) { osmMapContainer.visibility = View.INVISIBLE } }
                )
            } else {
                osmMapContainer.alpha = 0f
                osmMapContainer.visibility = View.INVISIBLE
            }
        } else {
            if (active) {
                // Cancelled before the container is shown, as a cancelled fade-out still ends by
                // setting INVISIBLE; the listener is cleared so this fade-in keeps it visible.
                osmMapContainer.animate().cancel()
                osmMapContainer.alpha = 0f
                osmMapContainer.visibility = View.VISIBLE
                osmMapContainer.animate().alpha(1f).setListener(null)
            } else {
                osmMapContainer.alpha = 1f
                osmMapContainer.visibility = View.VISIBLE
            }
        }
    }

    private val googleMap: IMapView get() = googleMapLazy.value

    private val osmMap: IMapView get() = osmMapLazy.value

    init {
        assertMainThread()
        MapSourceManager.INSTANCE.setMapView(this)
        val mapPreferences = MapPreferencesKt.mapPreferences(context)
        // On the Google path the OSM container's visibility is not set here; on the OSM path it is
        // shown at once, without animation.
        if(mapPreferences.isGoogleMap) {
            usingGoogleMap = true
            currentMap = googleMap
        } else {
            usingGoogleMap = false
            osmMapContainer.visibility = View.VISIBLE
            currentMap = osmMap
        }

        myPosition.setOnClickListener {
            val sensor = context.locationSensor
            // The location may be null when no sensor is available; it is passed on unchanged.
            val lastLocation = sensor?.lastLocation
            currentMap.moveCameraToLocation(lastLocation, true)
        }
        myPosition.setOnLongClickListener {
            // Toggles the stored follow setting and then redraws the button to match it.
            mapPreferences.isFollowMyPosition = !mapPreferences.isFollowMyPosition
            updateCenterButton()
            true
        }
        zoomIn.setOnClickListener { currentMap.zoomIn() }
        zoomOut.setOnClickListener { currentMap.zoomOut() }
        TripNotifier.INSTANCE.addListener(tripListener)
    }

    /**
     * Reads the preference again on every call, so the icon follows the latest stored value.
     */
    private fun updateCenterButton() = myPosition.setImageResource(if(MapPreferencesKt.mapPreferences(context).isFollowMyPosition) R.drawable.center_lock else R.drawable.center)

    fun unregister() {
        MapSourceManager.INSTANCE.clearMapView(this)
        TripNotifier.INSTANCE.removeListener(tripListener)
    }

    fun setActive(active: Boolean) {
        // Repeated calls with the same value do nothing, so the map is never started or stopped
        // twice in a row.
        if (active != this.active) {
            this.active = active
            if (active) {
                currentMap.start()
                updateCenterButton()
                if (tripListener.selectedIds.isNotEmpty()) {
                    val tripDbManager = tripBddManager(context)
                    // Ids with no stored trip are dropped; the list is cleared before showing, so
                    // each selection is replayed only once.
                    val toShow = tripListener.selectedIds.mapNotNull { tripDbManager.getTrip(it) }
                    tripListener.selectedIds.clear()
                    showRecords(toShow.toTypedArray())
                }
            } else {
                currentMap.stop()
            }
        }
    }

    fun showRecords(records: Array<TripRecord>) {
        currentMap.zoomToTracks(records)
    }

    val isTripVisible: Boolean get() = currentMap.isWaypointOverlayActive

    fun dismissInfoWindow(): Boolean = currentMap.dismissInfoWindow()

    /**
     * Returns early when the preference already matches the current provider. While inactive the
     * new map is not started here; a later setActive(true) starts it.
     */
    fun switchMapProvider() {
        var doRefresh = false
        if(MapPreferencesKt.mapPreferences(context).isGoogleMap) {
            if(usingGoogleMap)
                return
            currentMap = googleMap
            usingGoogleMap = true
            // needsRefresh decides whether the container visibility is updated once the new map
            // view has been laid out.
            doRefresh = currentMap.needsRefresh()
            if(active) {
                // The previous map is destroyed only while active and only if it was ever created.
                if(osmMapReady) osmMap.destroy()
                currentMap.start()
            }
        } else {
            if(!usingGoogleMap)
                return
            usingGoogleMap = false
            currentMap = osmMap
            doRefresh = currentMap.needsRefresh()
            if (active) {
                if (googleMapReady) googleMap.destroy()
                currentMap.start()
            }
        }

        if (doRefresh) refreshAfterLayout()
    }

    fun refreshAfterLayout() {
        val targetView = if(usingGoogleMap) googleMapContainer else osmMapContainer
        // Treats the last child of the current container as the map view whose size is checked.
        val mapView = (targetView as FrameLayout).getChildAt(targetView.childCount-1)
        // A view with a size is animated at once; otherwise a one-shot layout listener removes
        // itself before animating, so the animation runs only once.
        if(mapView.width > 0 && mapView.height > 0) {
            animateMapVisibility()
        } else {
            // Wait for the new map view to be laid out before animating
            mapView.viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener{
                override fun onGlobalLayout() {
                    mapView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    animateMapVisibility()
                }
            })
        }
    }
}
