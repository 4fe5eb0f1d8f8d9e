package com.norrifen.ads.activity

import android.view.View
import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the app's main activity, which hosts the ad tabs and the consent dialog. Subclasses
 * look their views up through findCachedView.
 */
abstract class AdActivity : AppCompatActivity() {
    abstract fun findCachedView(id: Int): View?
}
