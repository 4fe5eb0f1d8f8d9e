package com.valsara.geotrack.activity

import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File

/**
 * Opened for a .gpx / .kml / .kmz file from another app: the splash screen, then MainActivity
 * with the file's URI, which MainActivity imports. A content URI is first copied to the cache
 * under its display name, so MainActivity gets a file with its extension.
 */
class ImportActivity : SplashActivity() {
    override fun openMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        val uri = this.intent.data
        intent.data = if (uri?.scheme == "content") cachedCopy(uri) else uri
        startActivity(intent)
        finish()
    }

    private fun cachedCopy(uri: Uri): Uri {
        val name = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment!!
        val file = File(cacheDir, File(name).name.let { if (it.isEmpty() || it == "." || it == "..") "import" else it })
        contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        return Uri.fromFile(file)
    }
}
