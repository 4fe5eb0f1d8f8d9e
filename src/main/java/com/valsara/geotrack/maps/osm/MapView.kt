/*
 * A map widget that scrolls, zooms, rotates and hosts overlays and positioned child views. The
 * scroll offset is the map's pixel origin at the current zoom, and scrollTo wraps it so the map
 * repeats in both directions. The zoom and scroll feed a Projection that is built lazily and
 * cleared whenever zoom, scroll, orientation, layout or attachment changes. Touches pass through
 * dispatchTouchEvent, rotated when the map is turned, into a gesture detector and a scale
 * detector. Their callbacks scroll, fling through the Scroller, zoom through ZoomAnimator or hand
 * taps to overlays. If centering is asked for before the first layout, it waits for a global
 * layout pass.
 */
package com.valsara.geotrack.maps.osm

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Scroller
import com.valsara.cache.Event
import com.valsara.cache.EventParams
import com.valsara.geotrack.common.geoid.BoundingBox
import com.valsara.geotrack.common.geoid.GeoPoint
import com.valsara.geotrack.maps.MapSourceManager
import com.valsara.geotrack.maps.geometry.PointD
import com.valsara.geotrack.maps.overlay.MapTileOverlay
import com.valsara.geotrack.maps.overlay.Overlay
import kotlin.math.ceil
import kotlin.math.pow
import kotlin.math.roundToInt

@SuppressLint("ViewConstructor")
class MapView(context: Context) :
    ViewGroup(context),
    GestureDetector.OnDoubleTapListener,
    GestureDetector.OnGestureListener,
    ScaleGestureDetector.OnScaleGestureListener {

    /**
     * Every child of the map needs these params, because layoutChild casts to them without a
     * check; geoPoint anchors the child, and offsetX and offsetY are added after alignment.
     */
    class MapLayoutParams(width: Int, height: Int, val alignment: Int, val offsetX: Int, val offsetY: Int, val geoPoint: GeoPoint) :
        ViewGroup.LayoutParams(width, height) {

        companion object
    }

    companion object

    /**
     * Counts touches in progress for isTouching; only dispatchTouchEvent and dispatchMapIdle
     * change it.
     */
    private var activeTouches = 0
    /**
     * Added first in init, so its draw call runs before any overlay added later.
     */
    private val defaultOverlay: Overlay
    /**
     * Set on ACTION_DOWN in onTouchEvent and read on ACTION_MOVE to keep the parent from stealing
     * the gesture.
     */
    private var disallowParentIntercept = false
    private val gestureDetector = GestureDetector(context, this, null)
    /**
     * Stays false until the first onLayout; until then setZoomAndCenter defers centering.
     */
    private var laidOut = false
    private var mapOrientation = 0f
    private var flinging = false
    /**
     * A null value means stale; projectionU builds a new one on next access.
     */
    private var projectionCache: Projection? = null
    /**
     * Shared buffer that layoutChild and onDoubleTap overwrite in place; a value read from it is
     * not kept between calls.
     */
    private val scratchPoint = PointD()
    private val scroller = Scroller(context)
    private val scaleDetector = ScaleGestureDetector(context, this)
    /**
     * Only setZoomAndCenter assigns it, after normalizing through scaleToZoom.
     */
    private var zoomLevel = 2.0
    private var mapClickListener: (() -> Unit)? = null
    /**
     * List order sets both draw order and the order in which overlays are offered taps.
     */
    private val overlays = ArrayList<Overlay>()
    private val zoomAnimator = ZoomAnimator(this)


    /**
     * Returns the same event when the map is unrotated, otherwise a transformed copy that the
     * caller must recycle; if transform throws, the copy is returned untransformed.
     */
    private fun rotateEvent(event: MotionEvent): MotionEvent {
        if (this.mapOrientation == 0f) {
            return event
        }

        val rotatedEvent = MotionEvent.obtain(event)
        try {
            rotatedEvent.transform(this.projectionU.getRotationMatrix())
        } catch (e: SecurityException) {
            e.printStackTrace()
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }

        return rotatedEvent
    }


    /**
     * Corners come from the scroll origin plus the view size at the current scale: top-right at
     * (scrollX + width, scrollY), bottom-left at (scrollX, scrollY + height).
     */
    private fun getBoundingBox(): BoundingBox {
        val originX = scrollX.toDouble()
        val originY = scrollY.toDouble()
        val scale = MapSourceManager.INSTANCE.applyScale(zoomLevel)
        val topRight = Projection.GeoDistance.fromPixels(width + originX, originY, scale)
        val bottomLeft = Projection.GeoDistance.fromPixels(originX, height + originY, scale)
        return BoundingBox(topRight.latitude, topRight.longitude, bottomLeft.latitude, bottomLeft.longitude)
    }

    init {
        gestureDetector.setOnDoubleTapListener(this)
        defaultOverlay = MapTileOverlay(this)
        addOverlay(defaultOverlay)
    }

    /**
     * A real zoom change stops any fling and requests layout so children are repositioned at the
     * new scale. Before the first layout the width and height are still zero, so centering goes to
     * a one-shot listener that removes itself.
     */
    fun setZoomAndCenter(zoom: Double, centerGeoPoint: GeoPoint) {
        val scaleToZoom = MapSourceManager.INSTANCE.scaleToZoom(zoom)
        if (scaleToZoom != zoomLevel) {
            scroller.forceFinished(true)
            flinging = false
            requestLayout()
        }
        zoomLevel = scaleToZoom
        projectionCache = null
        if (this.laidOut) {
            setCenterU(centerGeoPoint)
        } else {
            viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    viewTreeObserver.removeOnGlobalLayoutListener(this)
                    setCenterU(centerGeoPoint)
                }
            })
        }
    }

    /**
     * pointD and pointD2 are the same scratch object, so each projection step overwrites the
     * previous result. Example: alignment 5, a 40x20 child, map point (100, 200) and no padding
     * give left 80, top 190 and bounds (80, 190, 120, 210).
     */
    fun layoutChild(child: View) {
        val projectionU = projectionU
        val layoutParams = child.layoutParams as MapLayoutParams
        val measuredHeight = child.measuredHeight
        val measuredWidth = child.measuredWidth
        val pointD = scratchPoint
        val pointD2 = scratchPoint
        projectionU.geoToPixels(layoutParams.geoPoint, pointD)
        if (mapOrientation != 0f) {
            val pointX = pointD.x
            val pointY = pointD.y
            projectionU.toCanvasPixels(pointX, pointY, pointD)
        }
        projectionU.toMapPixels(pointD.x, pointD.y, pointD2)
        var childLeft = pointD2.x
        var childTop = pointD2.y
        val padLeft = paddingLeft.toDouble()
        val padTop = paddingTop.toDouble()
        val halfWidth = (measuredWidth / 2).toDouble()
        val halfHeight = (measuredHeight / 2).toDouble()
        val shiftedLeft: Double
        // Alignment 1-9 places the child around its point (columns: right of, centered on, left of the point;
        // rows: below, centered on, above it); any other value leaves the point uncorrected, without padding.
        when (layoutParams.alignment) {
            1 -> {
                childLeft += padLeft
                childTop += padTop
            }
            2 -> {
                childLeft = padLeft + childLeft - halfWidth
                childTop += padTop
            }
            3 -> {
                childLeft = childLeft + padLeft - measuredWidth
                childTop += padTop
            }
            4 -> {
                shiftedLeft = padLeft + childLeft
                childTop = padTop + childTop - halfHeight
                childLeft = shiftedLeft
            }
            5 -> {
                childLeft = padLeft + childLeft - halfWidth
                childTop = padTop + childTop - halfHeight
            }
            6 -> {
                childLeft = childLeft + padLeft - measuredWidth
                childTop = padTop + childTop - halfHeight
            }
            7 -> {
                shiftedLeft = padLeft + childLeft
                childTop = padTop + childTop - measuredHeight
                childLeft = shiftedLeft
            }
            8 -> {
                val centeredLeft = padLeft + childLeft - halfWidth
                childTop = padTop + childTop - measuredHeight
                childLeft = centeredLeft
            }
            9 -> {
                childLeft = childLeft + padLeft - measuredWidth
                childTop = padTop + childTop - measuredHeight
            }
        }
        // Offsets apply after alignment; each edge is rounded separately from doubles.
        val x = childLeft + layoutParams.offsetX
        val y = childTop + layoutParams.offsetY
        child.layout(x.roundToInt(), y.roundToInt(), (measuredWidth + x).roundToInt(), (measuredHeight + y).roundToInt())
    }

    /**
     * Ignored while a zoom animation or scroller run is in progress. The target is the point's
     * pixel position minus half the view, wrapped into [0, mapSize); for example, with mapSize
     * 1024 an x of -100 becomes 924.
     */
    fun scrollToGeoPoint(geoPoint: GeoPoint) {
        if (zoomAnimator.isRunning()) {
            return
        }
        if (!scroller.isFinished) {
            return
        }
        flinging = false

        val point = projectionU.geoToPixelPoint(geoPoint)
        point.offset(-width / 2.0, -height / 2.0)
        var targetX = point.x
        var targetY = point.y
        val mapSize = MapSourceManager.INSTANCE.applyScale(zoomLevel).roundToInt()
        while (targetX < 0.0) {
            targetX += mapSize.toDouble()
        }
        while (targetX >= mapSize) {
            targetX -= mapSize.toDouble()
        }
        while (targetY < 0.0) {
            targetY += mapSize.toDouble()
        }
        while (targetY >= mapSize) {
            targetY -= mapSize.toDouble()
        }
        val scrollX = scrollX
        val scrollY = scrollY
        val dx = (targetX - scrollX).roundToInt()
        val dy = (targetY - scrollY).roundToInt()
        if (dx != 0 || dy != 0) {
            // computeScroll applies the scroller's positions on each redraw; postInvalidate starts
            // that loop.
            scroller.startScroll(scrollX, scrollY, dx, dy, 1000)
            postInvalidate()
        }
    }

    /**
     * pow converts the visible span to its size at zoom 21. Each step count is ceil(log2(requested
     * span * pow / visible span)). At zoom 10, pow is 2048, so a requested span equal to the
     * visible one gives 11 steps and zoom 10 again, and half the visible span gives 10 steps and
     * zoom 11.
     */
    fun zoomToBoundingBox(boundingBox: BoundingBox) {
        val boundingBox2 = getBoundingBox()
        val pow = 2.0.pow(21.0 - zoomLevel)
        // 1.4426950408889634 = 1 / ln(2), turning ln into log2
        val latSteps = ceil(Math.log(boundingBox.latitudeSpan * pow / boundingBox2.latitudeSpan) * 1.4426950408889634)
        val lonSteps = ceil(Math.log(boundingBox.longitudeSpan * pow / boundingBox2.longitudeSpan) * 1.4426950408889634)
        // Takes the lower of the two zooms so that both the latitude and the longitude span fit,
        // and centers on the box.
        setZoomAndCenter(if (21.0 - latSteps < 21.0 - lonSteps) 21.0 - latSteps else 21.0 - lonSteps, boundingBox.center)
    }

    fun addOverlay(overlay: Overlay) {
        overlays.add(overlay)
    }

    val isZooming: Boolean
        get() = zoomAnimator.isRunning()

    val isTouching: Boolean
        get() = activeTouches > 0

    /**
     * Fires MapMove with the center and zoom, then calls enable on every overlay.
     */
    fun dispatchMapMove() {
        Event.fire("MapMove", EventParams().add("geoPoint", getMapCenter()).add("zoom", zoomLevel))
        for (mapTileOverlay in overlays) {
            mapTileOverlay.enable()
        }
    }



    /**
     * Called during drawing. While the scroller is active, its position goes through the wrapping
     * scrollTo, and another frame is posted; the last step also clears flinging.
     */
    override fun computeScroll() {
        if (scroller.computeScrollOffset()) {
            if (scroller.isFinished) {
                scrollTo(scroller.currX, scroller.currY)
                flinging = false
            } else {
                scrollTo(scroller.currX, scroller.currY)
            }
            postInvalidate()
        }
    }

    /**
     * Resets the touch count regardless of actual fingers and disables every overlay.
     */
    fun dispatchMapIdle() {
        activeTouches = 0
        val it = overlays.iterator()
        var it2 = it
        while (it2.hasNext()) {
            it2.next().disable()
        }
    }

    /**
     * The framework has already shifted the canvas by minus the scroll offset, so translating back
     * lets overlays draw in view coordinates. An overlay exception ends the loop silently, and
     * children are drawn after restore in scrolled coordinates.
     */
    override fun dispatchDraw(canvas: Canvas) {
        canvas.save()
        canvas.translate(scrollX.toFloat(), scrollY.toFloat())
        val projection = projectionU
        try {
            for (it in overlays) {
                it.draw(canvas, projection)
            }
        } catch (localException: Exception) {
        } finally {
            canvas.restore()
            super.dispatchDraw(canvas)
        }
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // A child that consumes the event takes it entirely; the map's touch count and detectors
        // never see it.
        if (super.dispatchTouchEvent(event)) {
            return true
        }
        var handled: Boolean
        // The touch count changes only on plain ACTION_DOWN, ACTION_UP and ACTION_CANCEL;
        // dispatchMapIdle resets it to zero.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> activeTouches++
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> activeTouches--
        }
        val rotatedEvent = this.rotateEvent(event)
        try {
            // both detectors always see the event
            val gestureHandled = this.gestureDetector.onTouchEvent(rotatedEvent)
            val scaleHandled = this.scaleDetector.onTouchEvent(rotatedEvent)
            handled = scaleHandled || gestureHandled
        } finally {
            // Only a copy made by rotateEvent is recycled, never the framework's event.
            if (rotatedEvent !== event) {
                rotatedEvent.recycle()
            }
        }
        return handled
    }

    /**
     * Tells every overlay it is detached; the caller decides when the map is torn down.
     */
    fun dispatchDestroy() {
        for (mapTileOverlay in overlays) {
            mapTileOverlay.onDetach()
        }
    }

    /**
     * Zooms in one level around the view center; animateZoom ignores the call while an animation
     * runs or when the normalized zoom is unchanged.
     */
    fun zoomIn() {
        zoomAnimator.animateZoom(zoomLevel + 1.0, PointD(width.toDouble() / 2.0, height.toDouble() / 2.0))
    }

    fun zoomOut() {
        zoomAnimator.animateZoom(zoomLevel - 1.0, PointD(width.toDouble() / 2.0, height.toDouble() / 2.0))
    }

    /**
     * Geo point under the middle of the view, read through the current projection.
     */
    fun getMapCenter(): GeoPoint {
        val projectionU = this.projectionU
        return projectionU.pixelsToGeoPoint(width.toDouble() / 2.0, height.toDouble() / 2.0)
    }

    fun getMapOrientationU(): Float {
        return this.mapOrientation
    }

    /**
     * Lazily built and reused until zoom, scroll, orientation, layout or attachment clears
     * projectionCache.
     */
    val projectionU: Projection
        get() {
            var projectionCache = this.projectionCache
            if (projectionCache == null) {
                projectionCache = Projection(this)
                this.projectionCache = projectionCache
            }
            return projectionCache
        }

    fun getZoomLevelU(): Double {
        return this.zoomLevel
    }

    /*
     *
     * GESTURE DETECTOR INTERFACE
     *
     */

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        this.projectionCache = null
    }

    /**
     * Converts the tap into scratchPoint and animates one level in around it; returns false while
     * an animation is already running.
     */
    override fun onDoubleTap(motionEvent: MotionEvent): Boolean {
        if (!zoomAnimator.isRunning()) {
            projectionU.toCanvasPixels(motionEvent.x.toDouble(), motionEvent.y.toDouble(), this.scratchPoint)
            return zoomAnimator.animateZoom(zoomLevel + 1.0, this.scratchPoint)
        }
        return false
    }

    override fun onDoubleTapEvent(motionEvent: MotionEvent): Boolean {
        return false
    }

    /**
     * Returning true makes dispatchTouchEvent report ACTION_DOWN as handled, so the rest of the
     * gesture keeps arriving; a touch also stops a fling.
     */
    override fun onDown(motionEvent: MotionEvent): Boolean {
        if (flinging) {
            scroller.abortAnimation()
            flinging = false
        }
        return true
    }

    override fun onFling(motionEvent: MotionEvent, motionEvent2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        val mapSize = MapSourceManager.INSTANCE.applyScale(zoomLevel).toInt()
        flinging = true
        // Velocities are negated because scrolling moves opposite to the finger; the bounds cover
        // the whole map, and scrollTo wraps any overshoot.
        scroller.fling(scrollX, scrollY, (-velocityX).toInt(), (-velocityY).toInt(), 0, mapSize, 0, mapSize)
        return true
    }

    /**
     * The cache is cleared before children are placed and again afterwards; laidOut lets later
     * centering run at once.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        projectionCache = null
        for (i in 0 until childCount) {
            val childAt = getChildAt(i)
            if (childAt.visibility != View.GONE) {
                layoutChild(childAt)
            }
        }
        laidOut = true
        projectionCache = null
    }

    /**
     * Every overlay receives the long press; no return value stops the loop.
     */
    override fun onLongPress(motionEvent: MotionEvent) {
        for (overlay in overlays) {
            overlay.onLongPress(motionEvent)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Children must be measured before layoutChild reads their measured sizes.
        measureChildren(widthMeasureSpec, heightMeasureSpec)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onScale(scaleGestureDetector: ScaleGestureDetector): Boolean {
        // The scale factor becomes a zoom delta through log2, so a factor of 2 adds one level;
        // zoom stays centered on the map center, not on the pinch focus.
        setZoomAndCenter(zoomLevel + Math.log(scaleDetector.scaleFactor.toDouble()) * 1.4426950408889634, getMapCenter())
        return true
    }

    override fun onScaleBegin(scaleGestureDetector: ScaleGestureDetector): Boolean {
        return true
    }

    override fun onScaleEnd(scaleGestureDetector: ScaleGestureDetector) {}

    override fun onScroll(motionEvent: MotionEvent, motionEvent2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        // Distances are what the content should move, so scrollBy follows the finger; fractions
        // are truncated to whole pixels.
        scrollBy(distanceX.toInt(), distanceY.toInt())
        return true
    }

    override fun onShowPress(motionEvent: MotionEvent) {}

    /**
     * Overlays get the tap in list order, and the first to return true ends it; otherwise the
     * click listener runs if set.
     */
    override fun onSingleTapConfirmed(motionEvent: MotionEvent): Boolean {
        for (overlay in overlays) {
            if (overlay.onTap(motionEvent)) {
                return true
            }
        }
        val mapClickListener = this.mapClickListener
        if (mapClickListener != null) {
            mapClickListener()
            return true
        }
        return false
    }

    override fun onSingleTapUp(motionEvent: MotionEvent): Boolean {
        return false
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(motionEvent: MotionEvent): Boolean {
        when (motionEvent.action) {
            MotionEvent.ACTION_DOWN -> disallowParentIntercept = motionEvent.x * 100 < width * 90
            MotionEvent.ACTION_MOVE -> {
                if (disallowParentIntercept && `parent` != null) {
                    `parent`.requestDisallowInterceptTouchEvent(true)
                }
            }
        }
        return false
    }
    override fun onTrackballEvent(motionEvent: MotionEvent): Boolean {
        // Each trackball unit scrolls 25 pixels.
        scrollBy((motionEvent.x * 25.0f).toInt(), (motionEvent.y * 25.0f).toInt())
        return super.onTrackballEvent(motionEvent)
    }

    /**
     * Wraps both coordinates into [0, mapSize); with mapSize 1024, 1100 becomes 76 and -10 becomes
     * 1014. An unchanged position returns early without clearing the projection or firing MapMove.
     */
    override fun scrollTo(x: Int, y: Int) {
        val mapSize = MapSourceManager.INSTANCE.applyScale(zoomLevel).roundToInt()
        var wrappedX = x
        var wrappedY = y
        while (wrappedX < 0) {
            wrappedX += (mapSize)
        }
        while (wrappedX >= mapSize) {
            wrappedX -= mapSize
        }
        while (wrappedY < 0) {
            wrappedY += (mapSize)
        }
        while (wrappedY >= mapSize) {
            wrappedY -= mapSize
        }
        if (wrappedX == this.scrollX && wrappedY == this.scrollY) {
            return
        }
        this.projectionCache = null
        super.scrollTo(wrappedX, wrappedY)
        if (this.mapOrientation != 0.0f) {
            // A rotated map re-lays out its children on each scroll, since their positions depend
            // on the rotation.
            layout(left, top, right, bottom)
        }
        Event.fire("MapMove", EventParams().add("geoPoint", getMapCenter()).add("zoom", zoomLevel))
    }

    /**
     * Subtracting half the view size puts the geo point in the middle of the view.
     */
    fun setCenterU(point: GeoPoint) {
        val pixelPoint = projectionU.geoToPixelPoint(point)
        pixelPoint.offset(-width.toDouble() / 2.0, -height.toDouble() / 2.0)
        scrollTo(pixelPoint.x.roundToInt(), pixelPoint.y.roundToInt())
    }

    /**
     * Normalizes to [0, 360): -90 becomes 270 and 725 becomes 5; layout and redraw then apply the
     * new rotation.
     */
    fun setMapOrientationU(orientation: Float) {
        var value = orientation
        while (value < 0.0f) {
            value += 360.0f
        }
        while (value >= 360.0f) {
            value -= 360.0f
        }
        mapOrientation = value
        projectionCache = null
        requestLayout()
        invalidate()
    }

    /**
     * Replaces any earlier listener; only taps that no overlay consumes reach it.
     */
    fun setOnMapClickListener(listener: () -> Unit) {
        mapClickListener = listener
    }

}
