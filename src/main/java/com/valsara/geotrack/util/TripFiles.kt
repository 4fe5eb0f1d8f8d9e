/*
 * Builds the File for a saved trip inside a "MyTrips" folder, on the first SD card root when
 * requested and writable, otherwise on phone storage. The folder is created on demand, and the
 * requested name is sanitized before the extension is appended.
 */
package com.valsara.geotrack.util

import android.content.Context
import com.norrifen.storagemanager.volumes.VolumeManager
import java.io.File
import java.io.IOException
import java.util.Locale

object TripFiles {
	/**
	 * Each of / ? < > \ * ^ becomes '_', ':' becomes '-' and '|' becomes '!', so "a/b:c" becomes
	 * "a_b-c".
	 */
	private fun sanitizeFileName(name: String): String {
		var newName = name
			.replace("/", "_")
			.replace("?", "_")
			.replace("<", "_")
			.replace(">", "_")
			.replace("\\", "_")
			.replace(":", "-")
			.replace("*", "_")
			.replace("|", "!")
			.replace("^", "_")
		val lwr = newName.lowercase(Locale.getDefault())
		// Reserved device names (CON1-9, LPT1-9, COM, NUL, PRN) get a '$' suffix
		if (newName.length == 4 && (lwr.startsWith("lpt") || lwr.startsWith("con"))) {
			val c = lwr[3]
			if (c in '1'..'9') newName = "$newName${'$'}"
		}
		if (newName.length == 3 && (lwr == "com" || lwr == "nul" || lwr == "prn")) newName =
			"$newName${'$'}"
		return newName
	}

	fun getTripFile(
		pref: Boolean,
		fileName: String,
		extension: String,
		context: Context
	): File {
		var sdRoot: String? = null
		// The SD card is used only when both the preference is set and write permission is held.
		if (pref && VolumeManager.hasSdCardWritePermission(
				context,
				null
			)
		) sdRoot = VolumeManager.getSdCardRoots(context)[0]
		val root = sdRoot ?: VolumeManager.getPhoneRoot(
			context
		)
		val base = File(root, "MyTrips");
		// Creation is attempted only when the path is missing; an existing plain file passes this
		// check and is caught by the next one.
		if (!base.exists()) if (!VolumeManager.createDirectory(
				context,
				base
			)
		) throw IOException("Cannot create folder $base")
		if (!base.isDirectory) throw IOException("Cannot create folder $base because a file with the same name exists")
		val finalName = sanitizeFileName(fileName)
		return File(base, "$finalName.$extension")
	}
}
