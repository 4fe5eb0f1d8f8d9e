// Stand-in for the Google Maps SDK (com.google.android.gms.maps; the map renderer lives in Google
// Play services, absent here): only the members the app calls. GoogleMap keeps its markers,
// polylines and camera (read back with markers / polylines / cameraPosition) and projects with
// Web Mercator over the size of its fragment's view; camera moves are applied at once. Touches on
// that view work as on the SDK's map: a tap on a marker's icon clicks it (by default its info
// window opens and the camera centres on it), elsewhere it closes the info window and clicks the
// map; a long press long-clicks the map. The info window's view is measured and laid out as the
// SDK does before drawing it (read back with infoWindow). As the SDK's, the map is used on the
// main thread only: camera moves and new marks elsewhere throw.
package com.google.android.gms.maps

import android.graphics.Point
import android.os.Looper
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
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
    private var mapClick: OnMapClickListener? = null
    private var mapLongClick: OnMapLongClickListener? = null
    private var markerClick: OnMarkerClickListener? = null
    var infoWindow: View? = null; private set

    init {
        val gestures = GestureDetector(view.context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDown(e: MotionEvent) = true

            override fun onSingleTapUp(e: MotionEvent): Boolean {
                val marker = markers.lastOrNull { it.isVisible && hits(it, e.x, e.y) }
                if (marker == null) {
                    markers.forEach { it.hideInfoWindow() }
                    mapClick?.onMapClick(projection.fromScreenLocation(Point(e.x.toInt(), e.y.toInt())))
                } else if (markerClick?.onMarkerClick(marker) != true) {
                    marker.showInfoWindow()
                    animateCamera(CameraUpdateFactory.newLatLng(marker.position))
                }
                return true
            }

            override fun onLongPress(e: MotionEvent) {
                mapLongClick?.onMapLongClick(projection.fromScreenLocation(Point(e.x.toInt(), e.y.toInt())))
            }
        })
        view.setOnTouchListener { _, event -> gestures.onTouchEvent(event) }
    }

    /** On the marker's icon, placed by its anchor; an icon given by resource counts as 48 x 48 px. */
    private fun hits(marker: Marker, x: Float, y: Float): Boolean {
        val point = projection.toScreenLocation(marker.position)
        val width = marker.icon?.bitmap?.width ?: 48
        val height = marker.icon?.bitmap?.height ?: 48
        val left = point.x - marker.anchorU * width
        val top = point.y - marker.anchorV * height
        return x >= left && x < left + width && y >= top && y < top + height
    }

    private fun showInfoWindow(marker: Marker) {
        markers.forEach { if (it !== marker) it.hideInfoWindow() }
        infoWindow = infoWindowAdapter?.getInfoWindow(marker)?.also {
            it.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            it.layout(0, 0, it.measuredWidth, it.measuredHeight)
        }
    }

    private fun checkMainThread() = check(Looper.myLooper() == Looper.getMainLooper()) { "Not on the main thread" }

    fun addMarker(options: MarkerOptions): Marker = checkMainThread().let {
        Marker(options, { markers.remove(it); Unit }, { showInfoWindow(it) }).also { markers += it }
    }

    fun addPolyline(options: PolylineOptions): Polyline = checkMainThread().let { Polyline(options) { polylines.remove(it) }.also { polylines += it } }

    fun moveCamera(update: CameraUpdate) {
        checkMainThread()
        cameraMoveStarted?.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION)
        cameraPosition = update.apply(cameraPosition, view.width, view.height)
        cameraMove?.onCameraMove()
        cameraIdle?.onCameraIdle()
    }

    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    fun stopAnimation() {}

    fun setInfoWindowAdapter(adapter: InfoWindowAdapter?) { infoWindowAdapter = adapter }
    fun setOnMapClickListener(listener: OnMapClickListener?) { mapClick = listener }
    fun setOnMapLongClickListener(listener: OnMapLongClickListener?) { mapLongClick = listener }
    fun setOnInfoWindowClickListener(listener: OnInfoWindowClickListener?) {}
    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) { markerClick = listener }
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

    fun fromScreenLocation(point: Point): LatLng {
        val scale = 2.0.pow(camera.zoom.toDouble())
        val c = GoogleMap.world(camera.target)
        val x = c[0] + (point.x - width / 2.0) / scale
        val y = c[1] + (point.y - height / 2.0) / scale
        return LatLng(Math.toDegrees(2 * atan(exp(PI * (1 - 2 * y / 256))) - PI / 2), x / 256 * 360 - 180)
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
