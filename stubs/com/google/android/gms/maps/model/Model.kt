// Stand-in for the Google Maps SDK's model classes (com.google.android.gms.maps.model; the map
// renderer lives in Google Play services, absent here): only the members the app calls. Markers
// and polylines are plain records their GoogleMap keeps, so the app's marks can be read back.
package com.google.android.gms.maps.model

import android.graphics.Bitmap

/**
 * Keeps map values as plain data: latitude is clamped to -90..90 as in the SDK, but longitude
 * stays as given, where the SDK wraps it into -180..180.
 */
class LatLng(latitude: Double, longitude: Double) {
    @JvmField val latitude: Double = latitude.coerceIn(-90.0, 90.0)
    @JvmField val longitude: Double = longitude

    override fun equals(other: Any?) = other is LatLng && other.latitude == latitude && other.longitude == longitude
    override fun hashCode() = latitude.hashCode() * 31 + longitude.hashCode()
    override fun toString() = "lat/lng: ($latitude,$longitude)"
}

class LatLngBounds(@JvmField val southwest: LatLng, @JvmField val northeast: LatLng) {
    val center get() = LatLng((southwest.latitude + northeast.latitude) / 2, (southwest.longitude + northeast.longitude) / 2)

    class Builder {
        private var south = Double.POSITIVE_INFINITY
        private var north = Double.NEGATIVE_INFINITY
        private var west = Double.POSITIVE_INFINITY
        private var east = Double.NEGATIVE_INFINITY

        // Plain min and max longitudes make points on either side of the antimeridian span the
        // globe, unlike the SDK builder, which picks the narrower box.
        fun include(point: LatLng): Builder {
            south = minOf(south, point.latitude)
            north = maxOf(north, point.latitude)
            west = minOf(west, point.longitude)
            east = maxOf(east, point.longitude)
            return this
        }

        /** Throws on an empty builder, as the SDK does. */
        fun build(): LatLngBounds {
            check(!south.isInfinite()) { "no included points" }
            return LatLngBounds(LatLng(south, west), LatLng(north, east))
        }
    }
}

class CameraPosition(@JvmField val target: LatLng, @JvmField val zoom: Float, @JvmField val tilt: Float, @JvmField val bearing: Float) {
    class Builder(private var position: CameraPosition) {
        fun bearing(bearing: Float): Builder {
            position = CameraPosition(position.target, position.zoom, position.tilt, bearing)
            return this
        }

        fun build() = position
    }

    companion object {
        @JvmStatic fun fromLatLngZoom(target: LatLng, zoom: Float) = CameraPosition(target, zoom, 0f, 0f)
        @JvmStatic fun builder(camera: CameraPosition) = Builder(camera)
    }
}

/** An icon: the bitmap itself, or the drawable resource it is read from. */
class BitmapDescriptor internal constructor(val bitmap: Bitmap?, val resourceId: Int)

object BitmapDescriptorFactory {
    @JvmStatic fun fromResource(resourceId: Int) = BitmapDescriptor(null, resourceId)
    @JvmStatic fun fromBitmap(image: Bitmap) = BitmapDescriptor(image, 0)
}

class MarkerOptions {
    var position: LatLng? = null; private set
    var icon: BitmapDescriptor? = null; private set
    var title: String? = null; private set
    var snippet: String? = null; private set
    var anchorU = 0.5f; private set
    var anchorV = 1f; private set
    var isDraggable = false; private set
    var isVisible = true; private set

    fun position(latLng: LatLng) = apply { position = latLng }
    fun icon(descriptor: BitmapDescriptor?) = apply { icon = descriptor }
    fun title(text: String?) = apply { title = text }
    fun snippet(text: String?) = apply { snippet = text }
    fun anchor(u: Float, v: Float) = apply { anchorU = u; anchorV = v }
    /**
     * Ignores both values, unlike the SDK, which keeps them.
     */
    fun infoWindowAnchor(u: Float, v: Float) = this
    fun draggable(draggable: Boolean) = apply { isDraggable = draggable }
    fun visible(visible: Boolean) = apply { isVisible = visible }
}

class PolylineOptions {
    val points = ArrayList<LatLng>()
    var color = 0xFF000000.toInt(); private set

    fun color(color: Int) = apply { this.color = color }
    fun addAll(points: Iterable<LatLng>) = apply { this.points.addAll(points) }
}

class Polyline internal constructor(options: PolylineOptions, private val onRemove: (Polyline) -> Unit) {
    val points: List<LatLng> = ArrayList(options.points)
    val color = options.color

    fun remove() = onRemove(this)
}
