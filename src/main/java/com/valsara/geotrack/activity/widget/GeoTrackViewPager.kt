/*
 * Hosts three tab pages (map, stats, trips) through a private FragmentPagerAdapter, and appends
 * live counts to two tab titles. Each constructor finds the hosting FragmentActivity and
 * subscribes two observers to the main view model's locationUpdates and compassUpdates. It then
 * installs the adapter and a page listener. On a page change the old fragment is deactivated, the
 * selected index moves, and the new fragment is activated. Callers may swap a fragment into a slot
 * or fetch the map fragment from slot 0.
 */
package com.valsara.geotrack.activity.widget

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.valsara.geotrack.R
import com.valsara.geotrack.activity.ads.AdFragment
import com.valsara.geotrack.activity.ads.MapFragment
import com.valsara.geotrack.activity.ads.StatFragment
import com.valsara.geotrack.activity.ads.TripsFragment
import com.valsara.geotrack.application.AppApplication
import com.valsara.geotrack.ActivityContextKt
import com.norrifen.livedata.NonNegativeIntObserver

class GeoTrackViewPager: ViewPager {
    private val pagerAdapter: TabPagerAdapter
    var tabs: TabLayout? = null
    var currentSelectedPage: Int = 0
    /**
     * Appends the observed value to tab 2's adapter title, so title "X" with value 5 shows "X
     * (5)"; while tabs is null the update is skipped.
     */
    private val trackTabObserver = NonNegativeIntObserver {
        tabs?.getTabAt(2)?.text = adapter!!.getPageTitle(2).toString() + " ($it)"
    }
    /**
     * Same as trackTabObserver, but fed by compassUpdates and writing tab 1's title.
     */
    private val statTabObserver = NonNegativeIntObserver {
        tabs?.getTabAt(1)?.text = adapter!!.getPageTitle(1).toString() + " ($it)"
    }

    constructor(context: Context): super(context) {
        // A limit of 3 is more than the two neighbours any of the three pages can have, so all
        // pages stay created.
        this.offscreenPageLimit = 3
        // Fails with AssertionError unless a FragmentActivity hosts the pager; it serves as the
        // observers' lifecycle owner and supplies the adapter's fragment manager.
        val activity = ActivityContextKt.getAttachedActivity(this) ?: throw AssertionError("Pager not attached to")
        val context = activity as? FragmentActivity ?: throw AssertionError("Pager activity is not a FragmentActivity")
        // With no main view model, no observers are registered and the titles keep no counts.
        AppApplication.mainViewModel?.let {
            it.locationUpdates.observe(context, trackTabObserver)
            it.compassUpdates.observe(context, statTabObserver)
        }
        this.pagerAdapter = TabPagerAdapter(context)
        this.adapter = pagerAdapter
        this.addOnPageChangeListener(object : OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                // Reselecting the current page is ignored, so its fragment is not deactivated and
                // reactivated.
                if (this@GeoTrackViewPager.currentSelectedPage == position){
                    return
                }
                // The order matters because setCurrentFragmentActivationU reads
                // currentSelectedPage. Moving the index first would deactivate the new page and
                // leave the old one active.
                this@GeoTrackViewPager.setCurrentFragmentActivationU(false)
                this@GeoTrackViewPager.currentSelectedPage = position
                this@GeoTrackViewPager.setCurrentFragmentActivationU(true)
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
    }

    /**
     * Used when the pager is inflated from a layout, and sets up the same state as the
     * single-argument constructor.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.offscreenPageLimit = 3
        val activity = ActivityContextKt.getAttachedActivity(this) ?: throw AssertionError("Pager not attached to")
        val context = activity as? FragmentActivity ?: throw AssertionError("Pager activity is not a FragmentActivity")
        AppApplication.mainViewModel?.let {
            it.locationUpdates.observe(context, trackTabObserver)
            it.compassUpdates.observe(context, statTabObserver)
        }
        this.pagerAdapter = TabPagerAdapter(context)
        this.adapter = pagerAdapter
        this.addOnPageChangeListener(object : OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                if (this@GeoTrackViewPager.currentSelectedPage == position){
                    return
                }
                this@GeoTrackViewPager.setCurrentFragmentActivationU(false)
                this@GeoTrackViewPager.currentSelectedPage = position
                this@GeoTrackViewPager.setCurrentFragmentActivationU(true)
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
    }

    /**
     * Skips the write when this exact instance already fills the slot; otherwise only the
     * adapter's array entry is replaced.
     */
    fun setPageFragment(fragment: AdFragment, currentPage: Int){
        if (pagerAdapter.getFragmentAt(currentPage) === fragment) {return}
        this.pagerAdapter.setFragment(fragment, currentPage)
    }

    /**
     * Throws ClassCastException if slot 0 was replaced by a fragment that is not a MapFragment.
     */
    fun getMapFragment(): MapFragment {
        return this.pagerAdapter.getFragmentAt(0) as MapFragment
    }

    fun setCurrentFragmentActivationU(isActive: Boolean) {
        this.pagerAdapter.setFragmentActive(currentSelectedPage, isActive)
    }

    /**
     * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page is resumed; the others are
     * held at STARTED.
     */
    private class TabPagerAdapter(activity: FragmentActivity): FragmentPagerAdapter(
        activity.supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT){
        /**
         * titles and fragments are parallel arrays indexed by page position.
         */
        private val titles: Array<String>
        private val fragments: Array<AdFragment>

        init {
            val resources = activity.resources
            titles = arrayOf(
                resources.getString(R.string.map_fragment_title),
                resources.getString(R.string.stat_fragment_title),
                resources.getString(R.string.track_fragment_title)
            )
            fragments = arrayOf(
                MapFragment(),
                StatFragment(),
                TripsFragment()
            )
        }

        /**
         * Returns the pre-built instance for the position instead of creating a new fragment.
         */
        override fun getItem(position: Int): Fragment {
            return this.getFragmentAt(position)
        }

        fun setFragmentActive(fragmentIndex: Int, isActive: Boolean) {
            this.fragments[fragmentIndex].setActivated(isActive)
        }

        fun setFragment(fragment: AdFragment, fragmentIndex: Int) {
            this.fragments[fragmentIndex] = fragment
        }

        /**
         * Equals the fixed size of the fragments array, three, so indexes 0 to 2 are valid
         * everywhere.
         */
        override fun getCount(): Int {
            return this.fragments.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            return this.getTitleAt(position)
        }

        fun getFragmentAt(index: Int): AdFragment {
            return this.fragments[index]
        }

        fun getTitleAt(index: Int): String {
            return this.titles[index]
        }
    }
}
