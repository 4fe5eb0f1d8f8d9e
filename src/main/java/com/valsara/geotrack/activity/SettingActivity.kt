/*
 * Shows the app's settings as a legacy PreferenceFragment hosted in an activity, and lets only one
 * SettingActivity hold the screen at a time through a one-permit semaphore taken in onResume and
 * released in onPause. On each resume the fragment disables entries whose sensor is absent,
 * removes audio-guide entries when that feature flag is off, and shows the tile database size in
 * megabytes on the cache-clear entry. Unit summaries are rewritten as the user picks new values,
 * and clearing the cache runs on a background coroutine that reports back on the main thread.
 */
package com.valsara.geotrack.activity

import android.content.Context
import android.os.Bundle
import android.preference.Preference
import android.preference.PreferenceFragment
import android.preference.PreferenceGroup
import android.widget.BaseAdapter
import androidx.appcompat.app.AppCompatActivity
import com.valsara.geotrack.R
import com.valsara.geotrack.common.AppContextHolder
import com.valsara.geotrack.common.AppFlags
import com.valsara.geotrack.common.Units
import com.valsara.geotrack.maps.osm.tiledb.TileBDDManagerKt.tileBDDManager
import com.valsara.geotrack.maps.tilecache.DrawableProviderKt.drawableProvider
import com.valsara.geotrack.sensor.compassSensor
import com.valsara.geotrack.sensor.locationSensor
import com.valsara.geotrack.sensor.stepSensor
import com.norrifen.smartalert.AlertStyle
import com.norrifen.smartalert.SmartAlertDialog
import java.util.Locale
import java.util.concurrent.Semaphore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingActivity : AppCompatActivity() {

    /**
     * True only while this instance owns the single activityLock permit. onPause checks it so that
     * an instance whose tryAcquire failed never releases a permit it did not take, which would let
     * the count rise above one.
     */
    private var holdsLock = false


    //==============================================================================================
    // Life cycle
    //==============================================================================================
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Display settings fragment
        fragmentManager.beginTransaction().replace(android.R.id.content, SettingsFragment()).commit()
    }


    override fun onPause() {
        // The activity is finished every time it pauses, so leaving the screen always ends it, and
        // the permit is given back in the same call.
        finish()
        // Releases the shared permit, if this instance took it, so the next SettingActivity can
        // take it in onResume.
        if (holdsLock) activityLock.release()
        holdsLock = false
        super.onPause()
    }


    override fun onResume() {
        super.onResume()

        // tryAcquire does not wait: if another instance already holds the permit it returns false
        // at once and this one closes. Example: A is resumed and holds the permit; B resumes, gets
        // false, finishes, and its onPause releases nothing because holdsLock stays false.
        holdsLock = activityLock.tryAcquire()
        if (!holdsLock) {
            finish()
        }
    }

    //==============================================================================================
    // Inner
    //==============================================================================================

    class SettingsFragment : PreferenceFragment() {


        //==========================================================================================
        // Private
        //==========================================================================================

        private fun clearCache(context: Context, preference: Preference) {
            // Shows a progress dialog, then clears the drawable provider on GlobalScope so the
            // main thread is not blocked; the dialog is cancelled only from the main-thread block
            // below.
            val progressAlert = SmartAlertDialog(context, AlertStyle.Progress, false, false).setTitleRes(R.string.wait_clear_bdd)
            progressAlert.show()
            // Fetched here on the main thread and reused after the clear to read the new database
            // size.
            val bdd = tileBDDManager(context)

            // run in the background, lasting at least two seconds
            GlobalScope.launch {
                // Pads the work to at least two seconds: a clear taking 500 ms is followed by a
                // 1500 ms delay, while one taking 2500 ms gets no delay.
                val start = System.currentTimeMillis()
                drawableProvider(context).clear()
                val duration = System.currentTimeMillis() - start
                if (duration < 2000) delay(2000L - duration)

                // update preference summary on the main thread
                withContext(Dispatchers.Main) {
                    // If the fragment was detached while clearing, returns without touching the
                    // preference or the dialog.
                    if (!isAdded) return@withContext
                    // Divides the size in bytes by 1024 * 1024 to get megabytes as a double, e.g.
                    // 5,242,880 bytes gives 5.0, using the context passed in rather than the
                    // fragment's resources.
                    preference.summary = String.format(Locale.getDefault(), context.getString(R.string.prefClearCacheHelp), bdd.getDbSize().toDouble() / (1024 * 1024))
                    progressAlert.cancel()
                }
            }
        }


        //==========================================================================================
        // Override
        //==========================================================================================

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Load the preferences from an XML resource
            addPreferencesFromResource(
                R.xml.preferences
            )
        }

        override fun onDestroyView() {
            super.onDestroyView()
        }


        /**
         * Runs on every resume, so each listener set below replaces the one from the previous
         * resume.
         */
        override fun onResume() {
            super.onResume()
            val res = resources
            val locale = Locale.getDefault()
            val context = activity

            // check if we have a location sensor
            if (context.locationSensor == null) {
                val followPref: Preference = findPreference(res.getString(R.string.prefFollowMyPositionKey))
                followPref.isEnabled = false
            }

            // check if we have a compass
            if (compassSensor == null || context.locationSensor == null) {
                // GPS mode needs both a compass and a location sensor; missing either disables it.
                val gpsModePref: Preference = findPreference(res.getString(R.string.prefGPSModeKey))
                gpsModePref.isEnabled = false
            }

            // audio guide options
            if (AppFlags.isAudioGuideEnabled()) {
                val audioGuideActivatePref = findPreference(res.getString(R.string.prefAudioGuideActiveKey))
                // Reads the stored activation value, false when unset, to set the starting state
                // of the three dependent entries; the change listener below keeps them in step
                // afterwards.
                if (!audioGuideActivatePref.sharedPreferences.getBoolean(audioGuideActivatePref.key, false)) {
                    val playPref: Preference = findPreference(res.getString(R.string.prefPlayAudioKey))
                    playPref.isEnabled = false
                    val showPref: Preference = findPreference(res.getString(R.string.prefPopupNoteKey))
                    showPref.isEnabled = false
                    val beepPref: Preference = findPreference(res.getString(R.string.prefBeepNearKey))
                    beepPref.isEnabled = false
                }
                audioGuideActivatePref.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
                    override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                        // The new value is the switch's Boolean; returning true lets the
                        // preference store it.
                        val isEnabled = newValue as Boolean
                        val playPref: Preference = findPreference(res.getString(R.string.prefPlayAudioKey))
                        playPref.isEnabled = isEnabled
                        val showPref: Preference = findPreference(res.getString(R.string.prefPopupNoteKey))
                        showPref.isEnabled = isEnabled
                        val beepPref: Preference = findPreference(res.getString(R.string.prefBeepNearKey))
                        beepPref.isEnabled = isEnabled
                        return true
                    }
                }
            } else {
                // The null check lets later resumes pass once the entry is already gone. A failed
                // removal throws only when the assert flag is on.
                val guidePref = findPreference(res.getString(R.string.KeyAudioGuidePref))
                if (guidePref != null) {
                    val categoryPref = findPreference(res.getString(R.string.KeyPrefScreen)) as PreferenceGroup
                    val removed = categoryPref.removePreference(guidePref)
                    if (AppFlags.isAssertEnabled() && !removed) {
                        throw AssertionError("Guide preferences not removed")
                    }
                }
            }

            // Clear bdd button
            val clearBDDPref = findPreference(res.getString(R.string.prefClearCacheKey))!!
            val cacheFormat = res.getString(R.string.prefClearCacheHelp)
            // The summary format receives the current database size in megabytes, computed the
            // same way as after a clear.
            clearBDDPref.summary = String.format(locale, cacheFormat, tileBDDManager(context).getDbSize().toDouble() / (1024 * 1024))
            clearBDDPref.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(preference: Preference?): Boolean {
                    // Starts the clear and shows "?" straight away until the coroutine writes the
                    // new size. Returning false reports the click as not handled, so default
                    // handling still runs.
                    clearCache(context, clearBDDPref)
                    clearBDDPref.summary = "?"
                    return false
                }
            }

            // Record fine
            val fineRec = findPreference(res.getString(R.string.prefRecordFineKey))
            if (context.locationSensor == null) { // check if we have a location sensor
                fineRec.isEnabled = false
            } else {
                // The listener only refreshes the list adapter so rows redraw; returning true lets
                // the value be saved.
                fineRec.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
                    override fun onPreferenceChange(preference: Preference?, o: Any?): Boolean {
                        ((preferenceScreen.rootAdapter) as BaseAdapter).notifyDataSetChanged()
                        return true
                    }
                }
            }

            // Record weak
            if (context.locationSensor == null) { // check if we have a location sensor
                val recordWeakPref: Preference = findPreference(res.getString(R.string.prefRecordWeakKey))
                recordWeakPref.isEnabled = false
            }

            // Record step
            if (context.stepSensor == null || context.locationSensor == null) {
                // Step recording needs both a step sensor and a location sensor.
                val recordStepPref: Preference = findPreference(res.getString(R.string.prefRecordStepKey))
                recordStepPref.isEnabled = false
            }

            // units
            val distSummary = findPreference(AppContextHolder.companion.distUnitKey)
            // The format is filled with the unit label. On change the label comes from the new
            // value passed in, because the listener runs before that value is stored, so reading
            // the saved unit here would still give the old one.
            val distFormat = res.getString(R.string.SummaryPrefDistance)
            distSummary.summary = String.format(locale, distFormat, Units.INSTANCE.distanceUnitLabel)
            distSummary.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
                override fun onPreferenceChange(preference: Preference?, o: Any?): Boolean {
                    val unit = Units.INSTANCE.getUnitLabel(o as String)
                    distSummary.summary = String.format(locale, distFormat, unit)
                    ((preferenceScreen.rootAdapter) as BaseAdapter).notifyDataSetChanged()
                    return true
                }
            }
            // Same pattern as the distance entry, for the speed unit.
            val speedSummary = findPreference(AppContextHolder.companion.speedUnitKey)
            val speedFormat = res.getString(R.string.SummaryPrefSpeed)
            speedSummary.summary = String.format(locale, speedFormat, Units.INSTANCE.speedUnitLabel)
            speedSummary.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
                override fun onPreferenceChange(preference: Preference?, o: Any?): Boolean {
                    val unit = Units.INSTANCE.getUnitLabel(o as String)
                    speedSummary.summary = String.format(locale, speedFormat, unit)
                    ((preferenceScreen.rootAdapter) as BaseAdapter).notifyDataSetChanged()
                    return true
                }
            }
            // Same pattern, for the altitude unit.
            val altSummary = findPreference(AppContextHolder.companion.altUnitKey)
            val altFormat = res.getString(R.string.SummaryPrefAlt)
            altSummary.summary = String.format(locale, altFormat, Units.INSTANCE.altUnitLabel)
            altSummary.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
                override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                    val unit = Units.INSTANCE.getUnitLabel(newValue as String)
                    altSummary.summary = String.format(locale, altFormat, unit)
                    ((preferenceScreen.rootAdapter) as BaseAdapter).notifyDataSetChanged()
                    return true
                }
            }

            // Remove the confirm-audio-exists option when the audio guide is disabled
            if (!AppFlags.isAudioGuideEnabled()) {
                // Removed from the confirmation group only while the audio guide is off; the null
                // check skips resumes after the entry is gone, and a failed removal throws only
                // when the assert flag is on.
                val alertConfirmExistAudioPref = findPreference(res.getString(R.string.prefConfirmAudioExistsKey))
                if (alertConfirmExistAudioPref != null) {
                    val categoryPref = findPreference(res.getString(R.string.KeyConfirmPref)) as PreferenceGroup
                    val removed = categoryPref.removePreference(alertConfirmExistAudioPref)
                    if (AppFlags.isAssertEnabled() && !removed) {
                        throw AssertionError("Confirm audio exist not removed")
                    }
                }
            }
        }
    }


    /**
     * The one-permit semaphore is static, so it is shared by every SettingActivity instance in the
     * process and survives the recreation of any one of them.
     */
    companion object {


        //==========================================================================================
        // Static
        //==========================================================================================

        private val activityLock = Semaphore(1)
    }
}
