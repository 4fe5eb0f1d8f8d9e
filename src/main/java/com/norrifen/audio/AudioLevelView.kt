/*
 * Draws an audio level meter as a row of vertical bars or a column of horizontal bars, using a row
 * only when the view is wider than tall. Values set on level are stored as their base-2 logarithm.
 * onSizeChanged turns the padded length into 13 level steps and builds the gradient shader, and
 * onDraw fills bars up to the level with that gradient and the rest with barPaint. A coroutine
 * started by start() moves a peak marker every 100 ms and redraws. After stop() the level reads as
 * 0, and the coroutine ends itself once the marker has fallen to 0.
 */
package com.norrifen.audio

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class AudioLevelView @JvmOverloads constructor(context: Context?, attrs: AttributeSet? = null) : View(context, attrs) {
    // 4 dp bars, one every 6 dp
    private var barWidth = (4 * resources.displayMetrics.density).toInt()
    private var barSpacing = (6 * resources.displayMetrics.density).toInt()
    private var gradientPaint = Paint()
    private var barPaint = Paint()
    private var peakPaint = Paint()
    /**
     * Pixels per log2 step along the bar axis; with originOffset it stays 0 until onSizeChanged
     * sets it.
     */
    private var pixelsPerLevel = 0f
    /**
     * Pixel coordinate on the bar axis where level 4 sits: the left padding edge when horizontal,
     * the bottom padding edge when vertical.
     */
    private var originOffset = 0f
    private var updateJob: Job? = null
    /**
     * Set by stop() and cleared by start(); while set, level reads as 0 and the peak marker only
     * falls.
     */
    private var stopped = false

    /**
     * Holds log2 of the last value given to level, so it is never below 0.
     */
    @Volatile
    private var targetLevel = 0f

    @Volatile
    private var displayLevel = 0f

    /**
     * Amount the peak marker drops per tick; reset to 0 when the level lifts the marker, then
     * grown by 0.02 per falling tick up to 10.
     */
    @Volatile
    private var fallSpeed = 0f
    private fun drawHorizontal(canvas: Canvas) {
        // Levels up to 4 map to the start of the bar
        val relativeLevel = max(0f, level - 4)
        // With a 130 px usable width pixelsPerLevel is 10, so a raw value of 256 (log2 8) gives
        // relativeLevel 4 and a fill edge 40 px past paddingLeft.
        val levelPosition = pixelsPerLevel * relativeLevel + originOffset
        val left = paddingLeft.toFloat()
        val top = paddingTop.toFloat()
        val bottom = (height - paddingBottom).toFloat()
        var x = left
        // A bar gets the gradient whenever its left edge lies before the level position, even if
        // it reaches past it.
        while (x < levelPosition) {
            canvas.drawRect(
                x,
                top,
                x + barWidth,
                bottom,
                gradientPaint
            )
            x += barSpacing.toFloat()
        }
        // Unlit bars continue from where the lit ones stopped, as long as a whole bar still ends
        // before the right padding.
        val barStopX = width - paddingRight - barWidth
        while (x < barStopX) {
            canvas.drawRect(x, top, x + barWidth, bottom, barPaint)
            x += barSpacing.toFloat()
        }
        val relativePeakLevel = max(0f, displayLevel - 4)
        val peakPosition = pixelsPerLevel * relativePeakLevel + originOffset
        // The peak marker is one bar wide at its exact position, not snapped to the bar grid.
        canvas.drawRect(peakPosition, top, peakPosition + barWidth, bottom, peakPaint)
    }

    private fun drawVertical(canvas: Canvas) {
        val relativeLevel = max(0f, level - 4)
        // The vertical axis grows upward, so level offsets are subtracted from the bottom edge.
        val levelPosition = -pixelsPerLevel * relativeLevel + originOffset
        val left = paddingLeft.toFloat()
        val right = (width - paddingRight).toFloat()
        var y = (height - paddingBottom).toFloat()
        while (y > levelPosition) {
            // Each bar covers the barWidth pixels just above y.
            canvas.drawRect(left, y - barWidth, right, y, gradientPaint)
            y -= barSpacing.toFloat()
        }
        val barStopY = paddingTop + barWidth
        while (y > barStopY) {
            canvas.drawRect(left, y - barWidth, right, y, barPaint)
            y -= barSpacing.toFloat()
        }
        val relativePeakLevel = max(0f, displayLevel - 4)
        val peakPosition = -pixelsPerLevel * relativePeakLevel + originOffset
        canvas.drawRect(left, peakPosition - barWidth, right, peakPosition, peakPaint)
    }

    /**
     * Square views count as vertical.
     */
    private val isHorizontal: Boolean
        get() = width > height

    @Synchronized
    fun start() {
        // Cancelling first keeps a single ticker running per view.
        updateJob?.cancel()
        stopped = false
        updateJob = GlobalScope.launch {
            // The peak marker jumps up to the level and falls back with growing speed
            while (isActive) {
                delay(100)
                // Example: after a jump the next falling ticks drop the marker by 0, 0.02, 0.04
                // and so on, clamped at 0.
                if (!stopped && level > displayLevel) {
                    displayLevel = level
                    fallSpeed = 0f
                } else {
                    displayLevel = max(0f, displayLevel - fallSpeed)
                    fallSpeed = min(10f, fallSpeed + 0.02f)
                }
                // The ticker runs off the main thread, so it can only request a redraw, not draw.
                postInvalidate()
                synchronized(this@AudioLevelView) {
                    // Done under the view's lock to be ordered against start(); the identity test
                    // keeps a ticker replaced by a later start() from clearing the newer job.
                    if (stopped && displayLevel == 0f && updateJob === coroutineContext[Job]) {
                        // Cancels this coroutine itself, so the loop ends at its next isActive or
                        // delay check.
                        updateJob?.cancel()
                        updateJob = null
                    }
                }
            }
        }
    }

    @Synchronized
    fun stop() {
        stopped = true
    }

    /**
     * Reads 0 when stopped or when no ticker is running. The setter stores log2(max(1, value)), so
     * 0 or negative values store 0, and a full bar needs log2 17, a raw value of 131072.
     */
    @get:Synchronized
    @set:Synchronized
    var level: Float
        get() = if (stopped || updateJob == null ) {
            0f
        } else {
            targetLevel
        }
        set(value) {
            targetLevel = log2(max(1f, value))
        }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (isHorizontal) {
            drawHorizontal(canvas)
        } else {
            drawVertical(canvas)
        }
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        // The vertical gradient runs from the bottom to the top, so both layouts start with the
        // first color at the low end.
        val gradient = if (isHorizontal) {
            LinearGradient(
                paddingLeft.toFloat(),
                0f,
                (getWidth() - paddingRight).toFloat(),
                0f,
                gradientColors,
                gradientPositions,
                Shader.TileMode.MIRROR
            )
        } else {
            LinearGradient(
                0f,
                (getHeight() - paddingBottom).toFloat(),
                0f,
                paddingTop.toFloat(),
                gradientColors,
                gradientPositions,
                Shader.TileMode.MIRROR
            )
        }
        gradientPaint.style = Paint.Style.FILL
        gradientPaint.setShader(gradient)
        originOffset = if (isHorizontal) {
            paddingLeft.toFloat()
        } else {
            (getHeight() - paddingBottom).toFloat()
        }
        // The usable length is split into 13 level steps
        pixelsPerLevel = if (isHorizontal) {
            (getWidth() - paddingLeft - paddingRight) / 13f
        } else {
            (getHeight() - paddingBottom - paddingTop) / 13f
        }
    }

    companion object {
        private val gradientColors = intArrayOf(
            Color.argb(255, 100, 221, 23),
            Color.argb(255, 255, 234, 0),
            Color.argb(255, 255, 61, 0)
        )
        /**
         * The first color sits at the start, blends into the second by 70% of the length and into
         * the third by 90%.
         */
        private val gradientPositions = floatArrayOf(0f, 0.7f, 0.9f)
    }
}
