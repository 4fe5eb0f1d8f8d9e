// Stand-in for the Google Maps SDK (com.google.android.gms.maps; the map renderer lives in Google
// Play services, absent here): only the members the app calls. GoogleMap keeps its markers,
// polylines and camera (read back with markers / polylines / cameraPosition) and projects with
// Web Mercator over the size of its fragment's view; camera moves are applied at once.
package com.google.android.gms.maps

import android.graphics.Point
import android.view.View
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import kotlin.math.PI
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.tan

class GoogleMap internal constructor(private val view: View) {
    interface OnMapClickListener { fun onMapClick(point: LatLng) }
    interface OnMapLongClickListener { fun onMapLongClick(point: LatLng) }
    interface OnCameraIdleListener { fun onCameraIdle() }
    interface OnCameraMoveListener { fun onCameraMove() }
    interface OnCameraMoveStartedListener {
        fun onCameraMoveStarted(reason: Int)

        companion object {
            const val REASON_GESTURE = 1
            const val REASON_DEVELOPER_ANIMATION = 3
        }
    }
    interface OnInfoWindowClickListener { fun onInfoWindowClick(marker: Marker) }
    interface OnMarkerClickListener { fun onMarkerClick(marker: Marker): Boolean }
    interface InfoWindowAdapter {
        fun getInfoWindow(marker: Marker): View?
        fun getInfoContents(marker: Marker): View?
    }

    val markers = ArrayList<Marker>()
    val polylines = ArrayList<Polyline>()
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 2f, 0f, 0f); private set
    val uiSettings = UiSettings()
    var infoWindowAdapter: InfoWindowAdapter? = null; private set
    private var cameraIdle: OnCameraIdleListener? = null
    private var cameraMove: OnCameraMoveListener? = null
    private var cameraMoveStarted: OnCameraMoveStartedListener? = null

    fun addMarker(options: MarkerOptions): Marker =
        Marker(options, { markers.remove(it); Unit }, { infoWindowAdapter?.getInfoWindow(it); Unit }).also { markers += it }

    fun addPolyline(options: PolylineOptions): Polyline = Polyline(options) { polylines.remove(it) }.also { polylines += it }

    fun moveCamera(update: CameraUpdate) {
        cameraMoveStarted?.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION)
        cameraPosition = update.apply(cameraPosition, view.width, view.height)
        cameraMove?.onCameraMove()
        cameraIdle?.onCameraIdle()
    }

    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    fun stopAnimation() {}

    fun setInfoWindowAdapter(adapter: InfoWindowAdapter?) { infoWindowAdapter = adapter }
    fun setOnMapClickListener(listener: OnMapClickListener?) {}
    fun setOnMapLongClickListener(listener: OnMapLongClickListener?) {}
    fun setOnInfoWindowClickListener(listener: OnInfoWindowClickListener?) {}
    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) {}
    fun setOnCameraIdleListener(listener: OnCameraIdleListener?) { cameraIdle = listener }
    fun setOnCameraMoveListener(listener: OnCameraMoveListener?) { cameraMove = listener }
    fun setOnCameraMoveStartedListener(listener: OnCameraMoveStartedListener?) { cameraMoveStarted = listener }

    val projection: Projection get() = Projection(cameraPosition, view.width, view.height)

    companion object {
        /** World pixels of a 256 px tile map at zoom 0. */
        internal fun world(point: LatLng): DoubleArray {
            val lat = Math.toRadians(point.latitude.coerceIn(-85.05112878, 85.05112878))
            return doubleArrayOf((point.longitude + 180) / 360 * 256, (1 - ln(tan(lat) + 1 / kotlin.math.cos(lat)) / PI) / 2 * 256)
        }
    }
}

/** Screen points of the camera: the target at the view's centre, 256 px tiles at 2^zoom. */
class Projection internal constructor(private val camera: CameraPosition, private val width: Int, private val height: Int) {
    fun toScreenLocation(point: LatLng): Point {
        val scale = 2.0.pow(camera.zoom.toDouble())
        val p = GoogleMap.world(point)
        val c = GoogleMap.world(camera.target)
        return Point((width / 2.0 + (p[0] - c[0]) * scale).toInt(), (height / 2.0 + (p[1] - c[1]) * scale).toInt())
    }
}

class UiSettings {
    var isCompassEnabled = true
    var isIndoorLevelPickerEnabled = true
    var isMapToolbarEnabled = true
    var isMyLocationButtonEnabled = true
    var isZoomControlsEnabled = true
}

/** A change of the camera, applied to the camera it is given over a view of that size. */
class CameraUpdate internal constructor(internal val apply: (CameraPosition, Int, Int) -> CameraPosition)

object CameraUpdateFactory {
    @JvmStatic fun newLatLng(latLng: LatLng) = CameraUpdate { c, _, _ -> CameraPosition(latLng, c.zoom, c.tilt, c.bearing) }
    @JvmStatic fun newCameraPosition(camera: CameraPosition) = CameraUpdate { _, _, _ -> camera }
    @JvmStatic fun zoomIn() = CameraUpdate { c, _, _ -> CameraPosition(c.target, min(c.zoom + 1, 21f), c.tilt, c.bearing) }
    @JvmStatic fun zoomOut() = CameraUpdate { c, _, _ -> CameraPosition(c.target, maxOf(c.zoom - 1, 2f), c.tilt, c.bearing) }

    /** The largest zoom at which the bounds fit the view less [padding] on each side. */
    @JvmStatic fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate { c, w, h ->
        val sw = GoogleMap.world(bounds.southwest)
        val ne = GoogleMap.world(bounds.northeast)
        val spanX = maxOf(ne[0] - sw[0], 1e-9)
        val spanY = maxOf(sw[1] - ne[1], 1e-9)
        val zoom = min(log2(maxOf(w - 2 * padding, 1) / spanX), log2(maxOf(h - 2 * padding, 1) / spanY))
        CameraPosition(bounds.center, zoom.toFloat().coerceIn(2f, 21f), c.tilt, c.bearing)
    }
}
