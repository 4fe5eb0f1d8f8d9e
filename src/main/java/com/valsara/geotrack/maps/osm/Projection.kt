package com.valsara.geotrack.maps.osm

import android.graphics.Matrix
import com.valsara.geotrack.common.geoid.GeoPoint
import com.valsara.geotrack.maps.MapSourceManager
import com.valsara.geotrack.maps.geometry.PointD
import com.valsara.geotrack.maps.geometry.RectD
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.sinh
import kotlin.math.tan

/**
 * Web-Mercator projection for one state of a MapView: its zoom, scroll, size and rotation, which
 * it captures (MapView drops it when one of them changes). Coordinates come in three kinds:
 * - world: latitude / longitude projected onto the unit square, x east from -180°, y south from
 *   the northern edge (85.0511°);
 * - map pixels: world times the map size at the current zoom (MapSourceManager.INSTANCE.applyScale);
 * - screen pixels: map pixels less the view's scroll. The map's rotation (degrees clockwise about
 *   the view center) then gives the canvas pixels where a point shows.
 */
class Projection(mapView: MapView) {
    private val scrollX = mapView.scrollX.toDouble()
    private val scrollY = mapView.scrollY.toDouble()
    private val width = mapView.width.toDouble()
    private val height = mapView.height.toDouble()
    private val zoomLevel = mapView.getZoomLevelU()
    private val mapSize = MapSourceManager.INSTANCE.applyScale(zoomLevel)
    private val rotation: Matrix? = mapView.getMapOrientationU().let {
        if (it == 0f) null else Matrix().apply { setRotate(it, (width / 2).toFloat(), (height / 2).toFloat()) }
    }
    private val inverse: Matrix? = rotation?.let { Matrix().apply { it.invert(this) } }
    private val scratch = FloatArray(2)

    fun getZoomLevel() = zoomLevel

    /** Null while the map is not rotated. */
    fun getRotationMatrix(): Matrix? = rotation

    /** Screen pixels to map pixels. */
    fun toMapPixels(x: Double, y: Double, out: PointD) {
        out.setPosition(x + scrollX, y + scrollY)
    }

    /** Map pixels to screen pixels. */
    fun toScreenPixels(x: Double, y: Double, out: PointD) {
        out.setPosition(x - scrollX, y - scrollY)
    }

    /** A world point to screen pixels; [out] may be [world]. */
    fun projectToPixels(world: PointD, out: PointD) {
        toScreenPixels(world.x * mapSize, world.y * mapSize, out)
    }

    /** Screen pixels to where they show on the rotated map. */
    fun toCanvasPixels(x: Double, y: Double, out: PointD) {
        transform(rotation, x, y, out)
    }

    /** Canvas pixels back to screen pixels: the map's rotation undone. */
    fun screenToPoint(x: Double, y: Double): PointD = PointD().also { transform(inverse, x, y, it) }

    fun getScreenBounds() = RectD(0.0, 0.0, width, height)

    /** A geo point to screen pixels. */
    fun geoToPixels(geoPoint: GeoPoint, out: PointD) {
        geoToPixelsScaled(geoPoint.latitude, geoPoint.longitude, mapSize, out)
        out.offset(-scrollX, -scrollY)
    }

    /** A geo point to map pixels. */
    fun geoToPixelPoint(geoPoint: GeoPoint): PointD =
        geoToPixelsScaled(geoPoint.latitude, geoPoint.longitude, mapSize, PointD())

    /** Screen pixels to a geo point. */
    fun pixelsToGeoPoint(x: Double, y: Double): GeoPoint = GeoDistance.fromPixels(x + scrollX, y + scrollY, mapSize)

    private fun transform(matrix: Matrix?, x: Double, y: Double, out: PointD) {
        if (matrix == null) {
            out.setPosition(x, y)
            return
        }
        scratch[0] = x.toFloat()
        scratch[1] = y.toFloat()
        matrix.mapPoints(scratch)
        out.setPosition(scratch[0].toDouble(), scratch[1].toDouble())
    }

    companion object {
        /** Latitudes beyond this leave the square Web-Mercator map. */
        const val MAX_LATITUDE = 85.05112877980659

        /** A geo point to world coordinates. */
        fun geoToPixels(latitude: Double, longitude: Double, out: PointD? = null): PointD =
            geoToPixelsScaled(latitude, longitude, 1.0, out ?: PointD())

        /** A geo point to the pixels of a map [scale] pixels wide. */
        fun geoToPixelsScaled(latitude: Double, longitude: Double, scale: Double, out: PointD): PointD {
            val lat = Math.toRadians(latitude.coerceIn(-MAX_LATITUDE, MAX_LATITUDE))
            out.setPosition(
                (longitude + 180.0) / 360.0 * scale,
                (1.0 - ln(tan(lat) + 1.0 / cos(lat)) / PI) / 2.0 * scale
            )
            return out
        }
    }

    object GeoDistance {
        private const val EARTH_RADIUS = 6378137.0

        /** Ground meters one pixel spans at [latitude] on a map [mapSize] pixels wide. */
        fun metersPerPixel(latitude: Double, mapSize: Double): Double =
            cos(Math.toRadians(latitude)) * 2.0 * PI * EARTH_RADIUS / mapSize

        /** Map pixels of a map [mapSize] pixels wide to a geo point. */
        fun fromPixels(x: Double, y: Double, mapSize: Double): GeoPoint = GeoPoint(
            Math.toDegrees(atan(sinh(PI * (1.0 - 2.0 * y / mapSize)))),
            x / mapSize * 360.0 - 180.0
        )
    }
}
