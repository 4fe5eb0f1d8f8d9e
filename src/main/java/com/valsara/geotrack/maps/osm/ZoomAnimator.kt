/*
 * Animates MapView zoom changes. animateZoom records the start zoom and the geo point under a
 * screen point, then runs a 500 ms ValueAnimator on the scale factor from 1 to 2^(target − start).
 * Each frame turns the factor back into a zoom through log2 and calls setZoomAndCenter around that
 * pivot. At the end, it scrolls the map to the center of the projection's screen bounds. The
 * isRunning flag blocks overlapping animations, and MapView also reads it to skip scroll requests
 * and double taps.
 */
package com.valsara.geotrack.maps.osm

import android.animation.Animator
import android.animation.ValueAnimator
import com.valsara.geotrack.common.geoid.GeoPoint
import com.valsara.geotrack.maps.MapSourceManager
import com.valsara.geotrack.maps.geometry.PointD
import kotlin.math.pow
import kotlin.math.roundToInt

class ZoomAnimator(private val mapView: MapView) : Animator.AnimatorListener,
    ValueAnimator.AnimatorUpdateListener {

    companion object

    private var animator: ValueAnimator? = null
    private var isRunning = false
    private var startZoom = 0.0
    private var pivot = GeoPoint(0.0, 0.0)

    fun isRunning(): Boolean {
        return this.isRunning
    }

    /**
     * Returns false when an animation is running or the normalized zoom equals the current one.
     * The caller's screenPoint is converted in place; for example, a zoom from 10 to 12 animates
     * the scale from 1 to 4.
     */
    fun animateZoom(newZoom: Double, screenPoint: PointD): Boolean {
        if (isRunning) {
            return false
        }
        startZoom = mapView.getZoomLevelU()

        val scaleToZoom = MapSourceManager.INSTANCE.scaleToZoom(newZoom)
        if (scaleToZoom == startZoom) {
            return false
        }

        if (isRunning) {
            return false
        }
        isRunning = true

        val projectionU = mapView.projectionU
        projectionU.toCanvasPixels(screenPoint.x, screenPoint.y, screenPoint)

        pivot = projectionU.pixelsToGeoPoint(screenPoint.x, screenPoint.y)
        val animator = ValueAnimator.ofFloat(1.0f, 2.0.pow(scaleToZoom - startZoom).toFloat())
        animator.apply {
            addListener(this@ZoomAnimator)
            addUpdateListener(this@ZoomAnimator)
            duration = 500
            start()
        }
        this.animator = animator
        return true
    }

    override fun onAnimationCancel(animator: Animator) {
        this.animator = null
        isRunning = false
    }

    /**
     * isRunning is cleared before the final scrollTo, so the map is free for new gestures by the
     * time MapMove fires.
     */
    override fun onAnimationEnd(animator: Animator) {
        val projection = mapView.projectionU
        val boundingBoxU = projection.getScreenBounds()
        val center = projection.screenToPoint(
            (boundingBoxU.left + boundingBoxU.right) / 2.0,
            (boundingBoxU.top + boundingBoxU.bottom) / 2.0
        )
        projection.toMapPixels(center.x, center.y, center)
        center.offset(
            -mapView.width.toDouble() / 2.0,
            -mapView.height.toDouble() / 2.0
        )
        isRunning = false
        this.animator = null
        mapView.scrollTo(center.x.roundToInt(), center.y.roundToInt())
    }

    override fun onAnimationRepeat(animator: Animator) {}

    override fun onAnimationStart(animator: Animator) {}

    /**
     * The log2 of the animated factor is added to the start zoom; a value of 2.0 with start zoom
     * 10 gives zoom 11.
     */
    override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
        val floatValue = valueAnimator.animatedValue as Float
        // log2 of the current scale factor gives the zoom delta
        mapView.setZoomAndCenter(
            startZoom + Math.log(floatValue.toDouble()) * 1.4426950408889634,
            pivot
        )
    }


}
