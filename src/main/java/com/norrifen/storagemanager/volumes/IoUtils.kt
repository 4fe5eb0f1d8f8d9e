package com.norrifen.storagemanager.volumes

import java.io.Closeable
import java.io.IOException

object IoUtils {
    /** Closes [closeable] if there is one, ignoring a failure to close. */
    fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (e: IOException) {
        }
    }
}
