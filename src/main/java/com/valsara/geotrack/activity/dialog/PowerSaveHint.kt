/*
 * Shows one of two hint dialogs, depending on whether the device is in a power-saving mode. Each
 * hint first checks its own flag in default shared preferences and returns if it is set. The
 * dialog's don't-ask checkbox writes that flag back, so each hint can be silenced separately.
 * showHint is the entry point that picks between them.
 */
package com.valsara.geotrack.activity.dialog

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.preference.PreferenceManager
import com.valsara.geotrack.R
import com.valsara.geotrack.common.AppContextHolder
import com.norrifen.smartalert.AlertStyle
import com.norrifen.smartalert.SmartAlertDialog

class PowerSaveHint (private val activity: androidx.appcompat.app.AppCompatActivity) {
	
	/**
	 * From API 28, any location power-save mode other than no-change counts. On API 26 and 27 the
	 * general power-save mode counts, and older versions report false.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	private fun isPowerSaveEnabled(context: Context): Boolean {
		val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
		return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			pm.locationPowerSaveMode != PowerManager.LOCATION_MODE_NO_CHANGE
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) pm.isPowerSaveMode
		else false
	}
	
	private fun showBackgroundHint() {
		val context = AppContextHolder.appContextRef.get()!!
		val pref = PreferenceManager.getDefaultSharedPreferences(context)
		// This flag is written by the dialog's don't-ask callback below, and an absent key means
		// the hint is shown.
		if(pref.getBoolean("DontShowHintBackground", false))
			return
		
		SmartAlertDialog (activity, AlertStyle.CustomImage, true, true)
				.setCustomImageRes(R.drawable.tip_icon)
				.setTitleRes(R.string.hintBackgroundTitle)
				.setMessageRes(R.string.hintBackground)
				.setDontAsk(true, false) { _, yes ->
					val context = AppContextHolder.appContextRef.get()!!
					PreferenceManager.getDefaultSharedPreferences(context)
							.edit()
							.putBoolean("DontShowHintBackground", yes)
							.apply()
				}
				.setPositiveButtonRes(R.string.close)
				.show()
	}
	
	private fun showSaveModeHint() {
		val context = AppContextHolder.appContextRef.get()!!
		val pref = PreferenceManager.getDefaultSharedPreferences(context)
		if(pref.getBoolean("DontShowHintSave", false))
			return
		
		SmartAlertDialog (activity, AlertStyle.Warning, true, true)
				.setTitleRes(R.string.hintBackgroundTitle)
				.setMessageRes(R.string.hintSaveMode)
				.setDontAsk(true, false) { _, yes ->
					val context = AppContextHolder.appContextRef.get()!!
					PreferenceManager.getDefaultSharedPreferences(context)
							.edit()
							.putBoolean("DontShowHintSave", yes)
							.apply()
				}
				.setPositiveButtonRes(R.string.close)
				.show()
	}
	
	fun showHint () {
		// Power-save mode takes precedence, and only one hint is shown per call.
		if (isPowerSaveEnabled(activity)) {
			showSaveModeHint()
		} else showBackgroundHint()
	}
	
	companion object {
	}
}
