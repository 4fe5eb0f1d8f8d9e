/*
 * Shows the splash screen and then moves the app on to MainActivity. Each onResume runs a chain of
 * steps. If no location sensor exists and the user has not opted out, a warning dialog comes
 * first. GdprConsentHelper then decides whether a consent dialog is needed, and once consent is no
 * longer required, startDelayedMain opens MainActivity after two seconds. delayJob and gpsDialog
 * hold the pending launch and the open dialog between these steps, and the lifecycle methods
 * cancel or dismiss them so a paused or destroyed screen does not act later.
 */
package com.valsara.geotrack.activity

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.valsara.geotrack.R
import com.valsara.geotrack.util.RatingTracker
import com.valsara.geotrack.common.AppContextHolder
import com.valsara.geotrack.common.PreferencesKt
import com.valsara.geotrack.sensor.locationSensor
import com.norrifen.ads.gdpr.GdprConsentHelper
import com.norrifen.smartalert.AlertStyle
import com.norrifen.smartalert.SmartAlertDialog
import com.norrifen.util.AndroidUtils
import java.util.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

open class SplashActivity : AppCompatActivity() {

    /**
     * The pending delayed launch. The link click and onDestroy cancel it, and each
     * startDelayedMain call replaces it, so at most one launch is queued through this field.
     */
    private var delayJob: Job? = null
    private var gpsDialog: SmartAlertDialog? = null

    /**
     * Subclasses can override this to change the target. finish() removes the splash from the back
     * stack, so Back does not return to it.
     */
    protected open fun openMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        finish()
    }

    // ---------- GPS Check ----------
    private fun checkGpsThenProceed() {
        if (locationSensor == null) {
            val ctx = AppContextHolder.appContextRef.get()!!
            val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
            // The dialog's checkbox below writes this same key, so ticking it skips the warning on
            // later resumes.
            val dontShow = prefs.getBoolean("DontShowNoGps", false)

            if (!dontShow) {
                // Warning dialog: OK + checkbox
                gpsDialog = SmartAlertDialog(this, AlertStyle.Warning, false, false)
                    .setTitleRes(R.string.missingGPS)
                    .setMessageRes(R.string.missingGPSHelp)
                    .setDontAsk(true, false) { _, checked ->
                        val appContext = AppContextHolder.appContextRef.get()!!
                        PreferencesKt.setBoolean(PreferenceManager.getDefaultSharedPreferences(appContext),
                            "DontShowNoGps", checked)
                    }
                    .setPositiveButtonRes(R.string.close, {
                        // after OK, continue to the consent/ad flow
                        showAdThenProceed()
                        true
                    })
                    .setOnDismissListener { _: SmartAlertDialog ->
                        gpsDialog = null
                    }

                gpsDialog?.show()
                // Returning here means the chain continues only from the dialog's button, not
                // alongside it.
                return
            }
        }
        // GPS present, or user opted out — continue
        showAdThenProceed()
    }

    // ---------- Ad / Consent ----------
    private fun showAdThenProceed() {
        GdprConsentHelper(this) { helper, _, _ ->
            if (helper.shouldShowConsentDialog(false)) {
                helper.showConsentDialog {
                    // The consent dialog can close without a usable answer, so the helper is asked
                    // again. The splash keeps waiting until consent is no longer required.
                    if (!helper.shouldShowConsentDialog(false)) {
                        startDelayedMain()
                    }
                    // else remain on splash until they decide
                }
            } else {
                startDelayedMain()
            }
        }
    }

    private fun startDelayedMain() {
        // Open MainActivity after a 2000ms delay
        delayJob?.cancel()
        // The old job is cancelled first because onResume reruns this chain after every return to
        // the screen, which would otherwise queue two launches.
        delayJob = GlobalScope.launch(Dispatchers.Main) {
            delay(2000L)
            // The job is cleared before opening, so the lifecycle methods see no pending launch.
            delayJob = null
            openMainActivity()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before the content view is set, which is why these
        // calls come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        requestWindowFeature(Window.FEATURE_ACTION_BAR)
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_splash)

        if (this !is ImportActivity) {
            // nextInt(10) returns 0 to 9, so the alternate logo appears on about one launch in
            // ten. An ImportActivity always keeps the default logo.
            if (Random().nextInt(10) == 0) {
                val logo = findViewById<ImageView>(R.id.logo)
                logo.setImageResource(R.drawable.gargamel)
            }
        }

        // Show PicaGeoTag only if the count is above 2 and a browser is available
        if ((RatingTracker.INSTANCE.recordingCount > 2) && AndroidUtils.hasBrowser(this)) {
            val ad = findViewById<TextView>(R.id.picageotag)
            ad.visibility = View.VISIBLE
            // A click cancels the pending launch so the splash stays put while the browser is
            // open. Coming back triggers onResume, which runs the chain again and schedules a new
            // launch.
            findViewById<TextView>(R.id.picageotag).setOnClickListener {
                // cancel delayed main-activity launch
                delayJob?.cancel()
                delayJob = null
                // open PicaGeoTag site
                AndroidUtils.openBrowser(
                    this,
                    getString(R.string.picaGeoTagURL)
                )
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        delayJob?.cancel()
        delayJob = null
    }

    override fun onPause() {
        // Dismissing fires the dismiss listener, which clears gpsDialog. onResume then shows a
        // fresh dialog if it is still needed.
        super.onPause()
        // Dismiss the GPS dialog while paused
        gpsDialog?.dismiss()
    }

    override fun onResume() {
        super.onResume()
        // An ImportActivity skips the GPS and consent steps and goes straight on.
        if (this is ImportActivity) {
            openMainActivity()
        } else {
            checkGpsThenProceed()
        }
    }
}
