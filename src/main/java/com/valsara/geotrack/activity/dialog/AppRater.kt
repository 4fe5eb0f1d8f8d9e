/*
 * Sends the user to an app store page to rate the app and records the outcome in RatingTracker.
 * Both public entry points build the store URI from the version-name suffix. Each one first checks
 * that some activity can handle that URI before doing anything else.
 */
package com.valsara.geotrack.activity.dialog

import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import com.valsara.geotrack.R
import com.valsara.geotrack.util.RatingTracker
import com.norrifen.smartalert.AlertStyle
import com.norrifen.smartalert.SmartAlertDialog

class AppRater(val activity: AppCompatActivity) {

    /**
     * Takes the last two characters of versionName, so "2.4-D" gives "-D". Any exception, such as
     * a name shorter than two characters, falls back to "-G".
     */
    private fun getVersionString(): String {
        return try {
            val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
            packageInfo.versionName.substring(packageInfo.versionName.length - 2)
        } catch (_: Exception) {
            "-G"
        }
    }

    private fun getStoreUri(): Uri {
        val hintGoogle: String
        val hintAmazon: String
        hintGoogle = "-G"
        hintAmazon = "-D"

        // Any suffix other than the two hints takes the else branch.
        return when (getVersionString()) {
            hintGoogle -> Uri.parse(activity.resources.getString(R.string.store_uri_g))
            hintAmazon -> Uri.parse(activity.resources.getString(R.string.store_uri_g))
            else -> Uri.parse(activity.resources.getString(R.string.store_uri_g)) // default Google
        }
    }

    fun openStorePage() {
        val intent = Intent(Intent.ACTION_VIEW, getStoreUri())
        // If nothing can handle the URI, this returns without marking the app as rated.
        if (activity.packageManager.queryIntentActivities(intent, 0).isEmpty()) {
            return
        }
        activity.startActivity(intent)
        RatingTracker.INSTANCE.setRated(true)
    }

    fun rateAppWithCallback(onDialogClosed: () -> Unit) {
        val uri = getStoreUri()
        val marketIntent = Intent(Intent.ACTION_VIEW, uri)

        val list = activity.packageManager.queryIntentActivities(marketIntent, 0)
        // With no store handler, the callback runs at once so the caller's flow still continues.
        // In this case the prompt is not counted as asked.
        if (list.isEmpty()) {
            onDialogClosed()
            return
        }

        // Recorded before the dialog appears, so it counts even if the user just dismisses it.
        RatingTracker.INSTANCE.markAsked()

        // onDialogClosed runs from the dismiss listener, so the caller resumes whenever the dialog
        // is dismissed.
        SmartAlertDialog(activity, AlertStyle.CustomImage)
            .setCustomImageRes(R.drawable.rate_me)
            .setTitleRes(R.string.appRater_Title)
            .setMessageRes(R.string.appRater_Text)
            .setPositiveButtonRes(R.string.appRater_Positive) {
                activity.startActivity(marketIntent)
                // Marked as rated once the store intent has been started. The negative button
                // suppresses future prompts instead, and the neutral button records nothing here.
                RatingTracker.INSTANCE.setRated(true)
                true
            }
            .setNegativeButtonRes(R.string.appRater_Negative) {
                RatingTracker.INSTANCE.suppressPrompt()
                true
            }
            .setNeutralButtonRes(R.string.appRater_Neutral)
            .setOnDismissListener { _: SmartAlertDialog ->
                onDialogClosed()
            }
            .show()
    }
}
