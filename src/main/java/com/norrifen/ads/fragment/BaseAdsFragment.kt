package com.norrifen.ads.fragment

import android.view.View
import androidx.fragment.app.Fragment
import com.norrifen.ads.R
import com.norrifen.ads.add.CustomAdView
import com.norrifen.ads.application.freeAdManager

/**
 * Base of the fragments that show an ad: initAds finds the ad area (R.id.adLayout) in the new
 * view, shows it while ads are on, and the ad then pauses and resumes with the fragment.
 */
abstract class BaseAdsFragment : Fragment() {
    private var adView: CustomAdView? = null

    fun initAds(rootView: View) {
        adView = rootView.findViewById<CustomAdView?>(R.id.adLayout)?.also {
            it.showAd(rootView.context.freeAdManager().shouldShowAds())
        }
    }

    override fun onResume() {
        super.onResume()
        adView?.resumeAd()
    }

    override fun onPause() {
        adView?.pauseAd()
        super.onPause()
    }

    override fun onDestroyView() {
        adView?.destroyAd()
        adView = null
        super.onDestroyView()
    }

    /** Drops the subclass's cached views; the Java tabs call it from onDestroyView. */
    open fun clearViewCache() {
    }
}
