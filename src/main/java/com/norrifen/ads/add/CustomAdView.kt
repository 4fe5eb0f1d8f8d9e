package com.norrifen.ads.add

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.ads.AdView

/**
 * A tab's ad area (view id adLayout). It holds the ad SDK's banner while ads are shown and is
 * gone otherwise; the hosting fragment resumes and pauses the banner.
 */
class CustomAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private var banner: AdView? = null

    fun showAd(show: Boolean) {
        if (!show) {
            visibility = View.GONE
            return
        }
        if (banner == null) banner = AdView(context).also { addView(it) }
        visibility = View.VISIBLE
    }

    fun resumeAd() {
        banner?.resume()
    }

    fun pauseAd() {
        banner?.pause()
    }

    fun destroyAd() {
        banner?.destroy()
    }
}
