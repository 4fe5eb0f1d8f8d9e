/*
 * Supplies a bitmap thumbnail of a trip's route, trying three sources in turn: an in-memory map
 * keyed by the trip timestamp, a JPEG file on external storage named after that timestamp, and a
 * Google Static Maps request built from the trip's encoded path. A successful download is written
 * to that file and put into the map, so later calls for the same trip are served locally. The
 * callback runs on the caller's thread for map or file hits, and on the main dispatcher after a
 * download.
 */
package com.valsara.geotrack.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.valsara.geotrack.R
import com.valsara.geotrack.common.AppContextHolder
import com.valsara.geotrack.ActivityContextKt
import com.valsara.geotrack.maps.bitmaps.StreamUtils
import com.valsara.geotrack.trip.beans.TripRecord
import com.valsara.geotrack.trip.recorder.TripPathCollector
import com.norrifen.cache.SoftRefValueMap
import com.norrifen.crypto.CryptUtil
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

object MapThumbUtils {
	/**
	 * Keyed by trip timestamp, the same value that names the thumbnail file, so both caches refer
	 * to one trip consistently.
	 */
	private val thumbCache = SoftRefValueMap<Long, Bitmap>()
	fun getThumbFile(tripTime: Long): File {
		return File(AppContextHolder.companion.externalDir, "thumb$tripTime.jpg")
	}
	private val apiKey: String by lazy {
		val ctx = AppContextHolder.appContextRef.get()!!
		val res = ctx.resources
		val s1 = res.getString(R.string.KAdmob)
		val s2 = res.getString(R.string.RGmap)
		val s3 = res.getString(R.string.SGmap)
		val s4 = res.getString(R.string.MGMap)
		// Any exception while decoding the four resource strings leaves the key empty rather than
		// failing the lazy initialization.
		val apiKey: String = try {
			CryptUtil.decode(s1, s2, s3, s4)
		} catch (ex: Exception) {
			""
		}
		URLEncoder.encode(apiKey, "UTF-8")
	}

	private fun downloadMapThumb(rec: TripRecord, sizeU: Int): Bitmap? {
		// The side is capped at 256, so a request for 400 becomes 256; that capped value feeds
		// both the polyline encoder and the size parameter.
		val size = sizeU.coerceAtMost(256);
		val files = TripPathCollector.companion.loadSegments(rec)
		val pathSpec = "color:0xff0000ff|weight:5|enc:${PolylineEncoder.INSTANCE.encode(files, size)}"
		// The path spec holds '|' and ':' separators, so it is URL-encoded as a whole before going
		// into the query string.
		val encodedPath = URLEncoder.encode(pathSpec, "UTF-8")
		val stringUrl =
			"https://maps.googleapis.com/maps/api/staticmap?scale=2&path=$encodedPath&size=${size}x${size}&format=jpg&key=$apiKey"
		var connection: HttpURLConnection? = null
		try {
			val url = URL(stringUrl)
			val huc = url.openConnection() as HttpURLConnection
			connection = huc
			huc.useCaches = false
			huc.setRequestProperty("User-Agent", ActivityContextKt.getUserAgent(AppContextHolder.appContextRef.get()!!))
			huc.connect()
			// Only a 200 response whose bytes decode to a bitmap is kept, and the raw downloaded
			// bytes are written to the file rather than a re-encoded bitmap.
			if (huc.responseCode == 200) {
				val stream = huc.inputStream
				val bytes = StreamUtils.instance.readBytes(stream)
				val theImage = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
				if (theImage != null) {
					val file = getThumbFile(rec.timestamp)
					if (file.exists()) file.delete()
					FileOutputStream(file).use { it.write(bytes) }
					return theImage
				}
			}
		} catch (ex: Exception) {
		} finally {
			connection?.disconnect()
		}
		return null
	}

	fun getMapThumb(rec: TripRecord, size: Int, onThumbU: (Bitmap) -> Unit) {
		// Sizes of 0, 1 or below are rejected before any cache lookup.
		if (size <= 1) throw IllegalArgumentException("Illegal Thumb size ($size)")
		val ts = rec.timestamp
		thumbCache[ts]?.let {
			onThumbU(it)
			return
		}
		val existingFile = getThumbFile(ts)
		if (existingFile.exists()) {
			// A file that exists but fails to decode falls through to a fresh download, which
			// replaces it.
			BitmapFactory.decodeFile(existingFile.absolutePath)?.let {
				thumbCache[ts] = it
				onThumbU(it)
				return
			}
		}
		// The callback is only invoked when a bitmap is obtained, so a failed download never calls
		// onThumbU.
		GlobalScope.launch {
			val d = GlobalScope.async {
				val b: Bitmap? = downloadMapThumb(rec, size)
				if (b != null) {
					thumbCache[ts] = b
					withContext(Dispatchers.Main) {
						onThumbU(b)
					}
				}
				b
			}
			withTimeout(5000) {
				d.await()
			}
		}
	}
}
