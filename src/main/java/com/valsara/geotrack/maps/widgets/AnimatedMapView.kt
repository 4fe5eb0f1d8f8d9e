/*
 * Slides three sibling views off the map: the app bar upward, the action button to the right and
 * the ad view downward, each moved by its own size times one shared offset from 0 (laid out
 * normally) to 1 (fully away). onDraw records their resting positions once. setOffsets turns an
 * offset into pixel shifts, and the layout* functions apply them. A layout listener on the root
 * view reapplies the shifts after every layout pass, because a pass moves the views back. With
 * auto-hide on, a 3 s timer runs show(), which animates the offset to 1; hide() animates it back
 * to 0 and restarts that timer.
 */
package com.valsara.geotrack.maps.widgets

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.os.Handler
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.valsara.geotrack.maps.R
import com.valsara.geotrack.maps.MapPreferencesKt
import com.norrifen.threads.assertMainThread

class AnimatedMapView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {
    /**
     * Shared slide fraction from 0 to 1, also used as the starting value for the next animation.
     */
    private var offset: Float = 0F
    private var animator: ValueAnimator? = null

    private lateinit var appBarLayout: View
    /**
     * -1 until onDraw measures it; layoutAppBar does nothing while appBarHeight is not positive.
     */
    private var appBarTop: Int = -1
    private var appBarHeight: Int = -1
    private var appBarOffset: Int = 0

    private lateinit var buttonActionLayout: View
    private var buttonActionLeft: Int = 0
    private var buttonActionWidth: Int = 0
    private var buttonActionOffset: Int = 0

    private lateinit var adViewLayout: View
    private var adViewTop: Int = 0
    private var adViewHeight: Int = 0
    private var adViewOffset: Int = 0

    private lateinit var mapStatus: View

    /**
     * Set once all three resting positions are captured, so later draws skip measuring.
     */
    private var measured = false
    private var shown = false
    private var hiding = false

    private var autoHide = false
    private val handler = Handler()

    /**
     * After the delay this runs show(), which slides the bars away.
     */
    private val hideRunnable = Runnable { show() }

    init {
        // A ViewGroup skips onDraw by default, and onDraw is where the resting positions are
        // captured.
        setWillNotDraw(false)
    }

    companion object

    private fun layoutAppBar() {
        if (appBarHeight > 0) {
            appBarLayout.top = appBarTop - appBarOffset
            appBarLayout.bottom = appBarTop - appBarOffset + appBarHeight
        }
    }

    private var animationsEnabled = false

    /** The bars are slid away (fully or on the way), leaving the map on the whole screen. */
    val isFullScreen: Boolean get() = animationsEnabled && offset > 0f

    private fun layoutButtonAction() {
        if (buttonActionLeft > 0) {
            buttonActionLayout.right = buttonActionLeft + buttonActionOffset + buttonActionWidth
            buttonActionLayout.left = buttonActionLeft + buttonActionOffset
        }
    }

    private fun layoutAdView() {
        if (adViewTop > 0) {
            adViewLayout.top = adViewTop + adViewOffset
            adViewLayout.bottom = adViewTop + adViewOffset + adViewHeight
        }
    }

    /**
     * Example: appBarHeight 160 and value 0.5 give appBarOffset 80, so the bar's top moves 80 px
     * above appBarTop. The app bar and button move only when the preference enables it; the ad
     * view always moves.
     */
    private fun setOffsets(value: Float) {
        offset = value

        if (animationsEnabled) {
            appBarOffset = (appBarHeight * value).toInt()
            layoutAppBar()
        }

        if (animationsEnabled) {
            buttonActionOffset = (buttonActionWidth * value).toInt()
            layoutButtonAction()
        }

        adViewOffset = (adViewHeight * value).toInt()
        layoutAdView()
    }

    private fun show() {
        assertMainThread()

        // Re-read on every call, so a changed preference takes effect on the next slide.
        animationsEnabled = MapPreferencesKt.mapPreferences(context).isAutoHide

        // While a slide-away animation is running, further calls do nothing; onAnimationEnd, which
        // also fires on cancel, clears the flag.
        if (shown) {
            return
        }

        animator?.cancel()

        hiding = false

        // Starts from the current offset, so an interrupted hide continues smoothly.
        animator = ValueAnimator.ofFloat(offset, 1f)
        animator!!.addUpdateListener { animator: ValueAnimator ->
            if (!autoHide) {
                // Turning auto-hide off mid-animation stops the slide where it is.
                animator.cancel()
            } else {
                setOffsets(animator.animatedValue as Float)
            }
        }

        animator!!.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                shown = false
            }
        })

        animator!!.duration = 600
        shown = true
        animator!!.start()
    }

    /**
     * Every call while auto-hide is on pushes the slide-away back by a fresh 3 s.
     */
    fun hide() {
        assertMainThread()

        if (autoHide) {
            handler.removeCallbacks(hideRunnable)
            handler.postDelayed(hideRunnable, 3000)
        }

        if (hiding) {
            return
        }

        animator?.cancel()

        shown = false

        // The animated value runs from 1 - offset to 1, so offset moves from its current value to
        // 0. Example: offset 0.3 gives 0.7→1, so the offset goes 0.3→0.
        animator = ValueAnimator.ofFloat(1 - offset, 1f)
        animator!!.addUpdateListener { animator: ValueAnimator ->
            setOffsets(1 - (animator.animatedValue as Float))
        }

        animator!!.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                hiding = false
            }
        })

        // Short 200 ms return when auto-hide is off, so the bars come back quickly.
        animator!!.duration = if (autoHide) 600L else 200L
        hiding = true
        animator!!.start()
    }

    fun setAutoHide(autoHide: Boolean) {
        if (autoHide) {
            this.autoHide = true
            handler.removeCallbacks(hideRunnable)
            handler.postDelayed(hideRunnable, 3000)
        } else {
            this.autoHide = false
            handler.removeCallbacks(hideRunnable)
            // Cancels the pending slide-away and brings the bars back.
            hide()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // The app bar is looked up in the nearest CoordinatorLayout ancestor, not inside this
        // view.
        var parent = this.parent as View
        while (parent !is CoordinatorLayout) {
            parent = parent.parent as View
        }
        appBarLayout = parent.findViewById(appBarId)
        buttonActionLayout = findViewById(buttonActionId)
        adViewLayout = findViewById(adLayoutId)
        mapStatus = findViewById(mapStatusId)

        // The listener goes on the topmost view so that any layout pass in the window reapplies
        // the offsets.
        var topParent = parent as View
        while (topParent.parent is View) {
            topParent = topParent.parent as View
        }
        topParent.addOnLayoutChangeListener(rootLayoutListener)
        layoutRoot = topParent
    }

    override fun onDetachedFromWindow() {
        layoutRoot?.removeOnLayoutChangeListener(rootLayoutListener)
        layoutRoot = null
        super.onDetachedFromWindow()
    }

    private var layoutRoot: View? = null

    private val rootLayoutListener = View.OnLayoutChangeListener { _: View?, _: Int, _: Int, _: Int, _: Int, _: Int, _: Int, _: Int, _: Int ->
        layoutAppBar()
        layoutButtonAction()
        layoutAdView()
    }

    private var appBarId: Int = 0
    private var buttonActionId = 0
    private var adLayoutId = 0
    private var mapStatusId = 0

    init {
        animationsEnabled = MapPreferencesKt.mapPreferences(context).isAutoHide

        val resources = getContext().obtainStyledAttributes(attrs, R.styleable.AnimatedMapView)

        appBarId = resources.getResourceId(R.styleable.AnimatedMapView_app_bar_id, 0)
        buttonActionId = resources.getResourceId(R.styleable.AnimatedMapView_buttonAction_id, 0)
        adLayoutId = resources.getResourceId(R.styleable.AnimatedMapView_adLayout_id, 0)
        mapStatusId = resources.getResourceId(R.styleable.AnimatedMapView_mapStatus_id, 0)
        resources.recycle()
        
        // All four ids are required; an inflated view without them throws at construction.
        if (!(appBarId != 0 && buttonActionId != 0 && adLayoutId != 0 && mapStatusId != 0)) {
            throw IllegalArgumentException("Missing attributes for AnimatedMapView")
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Retried on each draw until every view has a positive size and position, so offsets are
        // never based on an unlaid-out view.
        if (measured) {
            return
        }

        appBarTop = appBarLayout.top
        appBarHeight = appBarLayout.bottom - appBarTop

        if (appBarHeight < 1) {
            return
        }

        buttonActionLeft = buttonActionLayout.left
        buttonActionWidth = buttonActionLayout.width

        if (buttonActionLeft < 1 || buttonActionWidth < 1) {
            return
        }

        adViewTop = adViewLayout.top
        // The ad view's slide distance reaches down to the bottom of the map status view, not just
        // the ad view's own height.
        adViewHeight = mapStatus.bottom - adViewTop

        if (adViewHeight < 1) {
            return
        }

        measured = true
    }
}
