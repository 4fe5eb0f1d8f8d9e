/*
 * Abstract base fragment that hosts an ad view and hands itself to MainActivity for display in
 * containerId. When its activity is created it also picks up the ad view. If the layout has a
 * spacer view, it sizes that spacer to end at the bottom of the coordinator's app bar. Later
 * activation changes resume or pause the ad view found at that point.
 */
package com.valsara.geotrack.activity.ads

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.appbar.AppBarLayout
import com.valsara.geotrack.R
import com.valsara.geotrack.activity.MainActivity
import com.valsara.geotrack.common.Assertions
import com.norrifen.ads.add.CustomAdView
import com.norrifen.ads.fragment.BaseAdsFragment
import com.norrifen.smartalert.findActivity

/**
 * Advertising AdView fragment base
 */
abstract class AdFragment(
        private val containerId: Int
) : BaseAdsFragment() {
    private var activated = false
    private var adView2: CustomAdView? = null

    /**
     * Acts only on a real change: with assertions on, a repeated value throws, otherwise it
     * returns quietly. Before onActivityCreated the ad view is still null, so only the flag
     * changes.
     */
    open fun setActivated(value: Boolean) {
        val showAd = (activated != value)
        if (Assertions.isEnabled()) {
            if (!showAd) throw AssertionError(" Fragment activation already positioned")
        }
        else if (showAd.not()) return
        activated = value
        if (value) adView2?.resumeAd() else adView2?.pauseAd()
    }

    val isActivated get() = activated

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // присоединиться к фрагменту
        val activity: Activity = context!!.findActivity() ?: throw AssertionError("Bug: Fragment not attached to an activity")
        // Any host other than MainActivity fails here, because display goes through its
        // showFragment.
        val mainActivity = activity as? MainActivity
                ?: throw AssertionError("Bug: Fragment not attached to the MainActivity")
        mainActivity.showFragment(this, containerId)

        // поиск и подписка
        var root = view!!
        adView2 = root.findViewById(R.id.adLayout)

        // Without a spacer the method ends here, after the ad view has been set.
        val spaceView = root.findViewById(R.id.space) as View?
        spaceView ?: return // не содержит области подгонки

        // настроить адаптацию высоты реклаамы
        // найти координатор
        while (root !is CoordinatorLayout) root = root.parent as View

        val parent: AppBarLayout = root.findViewById(R.id.app_bar)
        val barH = parent.bottom - parent.top
        // A zero height means layout has not run yet, so sizing waits for the next global layout.
        // For example, a bar of 168 px and a spacer top of 56 give a spacer height of 112.
        if (barH > 0 && spaceView.height > 0) {
            spaceView.layoutParams.height = barH - spaceView.top
        } else {
            spaceView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Removed first so that the sizing runs only once.
                    spaceView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    val barHeight = parent.bottom - parent.top
                    spaceView.layoutParams.height = barHeight - spaceView.top
                }
            })
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
