/*
 * Reads the device's storage volumes through reflection on the platform StorageManager and
 * StorageVolume classes. The init block looks up the Method handles once. Each query first checks
 * that the handles it needs were found. It then fetches the volume array and walks it with
 * java.lang.reflect.Array, returning null if a handle is missing or any call throws.
 */
package com.norrifen.storagemanager.volumes

import android.content.Context
import android.os.Build
import java.lang.reflect.Array
import java.lang.reflect.Method

internal object StorageVolumes {
    /**
     * Each handle stays null if its own lookup, or an earlier one, failed in init; every query
     * checks the handles it uses before calling them.
     */
    private val volumeListMethod: Method?
    private val uuidMethod: Method?
    private val isPrimaryMethod: Method?
    private val pathMethod: Method?
    private val stateMethod: Method?

    init {
        // Locals collect the lookups so each val field is assigned exactly once after the try,
        // whether the lookups succeeded or not.
        var volumeListMethod: Method? = null
        var uuidMethod: Method? = null
        var isPrimaryMethod: Method? = null
        var pathMethod: Method? = null
        var stateMethod: Method? = null

        // Lookups run in order, so a failure partway keeps the handles found before it and leaves
        // the rest null.
        try {
            val storageManagerClass = Class.forName("android.os.storage.StorageManager")
            val storageVolumeClass = Class.forName("android.os.storage.StorageVolume")

            volumeListMethod = storageManagerClass.getMethod("getVolumeList")
            uuidMethod = storageVolumeClass.getMethod("getUuid")
            isPrimaryMethod = storageVolumeClass.getMethod("isPrimary")
            pathMethod = storageVolumeClass.getMethod("getPath")
            stateMethod = storageVolumeClass.getMethod("getState")
        } catch (e: Exception) {
        }

        this.volumeListMethod = volumeListMethod
        this.uuidMethod = uuidMethod
        this.isPrimaryMethod = isPrimaryMethod
        this.pathMethod = pathMethod
        this.stateMethod = stateMethod
    }

    /**
     * Returns mounted volume paths with the primary first and the rest in platform order, e.g. [sd
     * mounted, primary mounted, usb unmounted] gives [primary path, sd path]. Returns null on a
     * missing handle, a thrown call, no mounted primary, or a second mounted primary.
     */
    fun listMountedVolumes(context: Context): List<String>? {
        if (volumeListMethod == null || stateMethod == null ||
            pathMethod == null || isPrimaryMethod == null
        )
            return null
        val volumePaths = ArrayList<String>()
        var primaryPath: String? = null
        try {
            val storageManager = context.getSystemService(Context.STORAGE_SERVICE)
            val storageVolumes = volumeListMethod.invoke(storageManager)

            var count = Array.getLength(storageVolumes)
            for (i in 0 until count) {
                val volume = Array.get(storageVolumes, i)
                val state = stateMethod.invoke(volume)
                // Unmounted volumes are skipped entirely, so they neither count as primary nor
                // appear in the result.
                if ("mounted" == state) {
                    val path = pathMethod.invoke(volume) as String
                    val isPrimary = (isPrimaryMethod.invoke(volume)) as Boolean

                    if (isPrimary) {
                        if (primaryPath == null)
                            primaryPath = path
                        else
                            return null
                    } else {
                        volumePaths.add(path)
                    }
                }
            }
        } catch (e: Exception) {
            return null
        }

        if (primaryPath == null)
            return null
        volumePaths.add(0, primaryPath)

        return volumePaths
    }

    /**
     * Maps a UUID to its volume path, where "primary" selects the primary volume regardless of its
     * own UUID. Returns null below API 21, on missing handles, on errors, or when nothing matches.
     */
    fun findVolumePath(context: Context, uuid: String?): String? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return null
        if (volumeListMethod == null || uuidMethod == null || isPrimaryMethod == null || pathMethod == null)
            return null
        try {
            val storageManager = context.getSystemService(Context.STORAGE_SERVICE)
            val storageVolumes = volumeListMethod.invoke(storageManager)

            var count = Array.getLength(storageVolumes)
            for (i in 0 until count) {
                val volume = Array.get(storageVolumes, i)
                val uuidOfVolume = uuidMethod.invoke(volume) as String?
                val isPrimaryValue = isPrimaryMethod.invoke(volume) as Boolean

                // A primary volume can also match through the branch below if its UUID equals the
                // requested one.
                if (isPrimaryValue && "primary" == uuid) {
                    return pathMethod.invoke(volume) as String
                } else if (uuidOfVolume != null) {
                    if (uuidOfVolume == uuid)
                        return pathMethod.invoke(volume) as String
                }
            }
            return null
        } catch (ex: Exception) {
            return null
        }
    }


    // Returns the UUID of the first non-primary volume.
    fun findSecondaryVolumePath(context: Context): String? {
        // The path handle isn't used here, so a null pathMethod doesn't block this lookup.
        if (volumeListMethod == null || isPrimaryMethod == null || uuidMethod == null)
            return null
        try {
            val storageManager = context.getSystemService(Context.STORAGE_SERVICE)
            val storageVolumes = volumeListMethod.invoke(storageManager)

            var count = Array.getLength(storageVolumes)
            for (i in 0 until count) {
                val volume = Array.get(storageVolumes, i)
                val isPrimaryValue = isPrimaryMethod.invoke(volume) as Boolean

                if (!isPrimaryValue) {
                    // A null UUID fails this cast; the exception is caught below and null is
                    // returned.
                    return uuidMethod.invoke(volume) as String
                }
            }
            return null
        } catch (ex: Exception) {
            return null
        }
    }
}
