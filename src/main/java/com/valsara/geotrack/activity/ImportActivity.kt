package com.valsara.geotrack.activity

import android.content.Intent

/**
 * Opened for a .gpx / .kml / .kmz file from another app: the splash screen, then MainActivity
 * with the file's URI, which MainActivity imports.
 */
class ImportActivity : SplashActivity() {
    override fun openMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        intent.data = this.intent.data
        startActivity(intent)
        finish()
    }
}
