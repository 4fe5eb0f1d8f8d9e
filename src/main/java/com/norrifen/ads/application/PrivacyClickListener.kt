/*
 * Opens the privacy policy URL from string resources in a browser, launched from the given
 * activity, when its view is clicked.
 */
package com.norrifen.ads.application

import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.norrifen.ads.R
import com.norrifen.util.AndroidUtils

class PrivacyClickListener(private val activity: AppCompatActivity): View.OnClickListener {
    override fun onClick(view: View) {
        AndroidUtils.openBrowser(activity, activity.getString(R.string.PrivacyURL))
    }
}
