/*
 * Maps storage volumes to display names and performs file operations that fall back to the Storage
 * Access Framework when direct file access fails. On first use, initialize fills the shared roots
 * map and stores the ContentResolver. The volume list comes from StorageVolumes, else from the
 * app's external files directories, else from /proc/mounts. Most public methods check for an empty
 * map and initialize first. Tree access uses a URI saved in default shared preferences under
 * SDCardSharedURI, or one built from the secondary volume, and a filesystem path is turned into a
 * DocumentFile by walking the tree one path segment at a time.
 */
package com.norrifen.storagemanager.volumes

import android.annotation.TargetApi
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.preference.PreferenceManager
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import com.norrifen.storagemanager.AppResources.StringRes
import java.io.BufferedReader
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.util.Random
import java.util.TreeMap

object VolumeManager {
    /**
     * Display name to absolute root path. The phone root's key is the RootPhone string and card
     * keys start with the RootCard string, and getSdCardRoots relies on that prefix. Being a
     * TreeMap, entries iterate in key order, so a pre-Lollipop key ending in 10 sorts before one
     * ending in 2.
     */
    private val roots = TreeMap<String, String>()
    /**
     * Set only inside initialize, so any method that uses it must make sure initialize has run
     * first.
     */
    private lateinit var contentResolver: ContentResolver

    private val separatorChar = File.separatorChar
    private val separator = File.separator

    /**
     * Locks on roots and checks emptiness again, so concurrent first calls fill the map once even
     * though callers test isEmpty without the lock. Throws through initRoots if no volume is
     * found.
     */
    private fun initialize(context: Context) = synchronized(roots) {
        if (roots.isEmpty()) {
            contentResolver = context.contentResolver
            val mounts = StorageVolumes.listMountedVolumes(context)?.toMutableList()
                ?: if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    externalFilesDirsRoots(context)
                else
                    readProcMounts()
            initRoots(mounts, context)
        }
    }

    /**
     * Derives volume roots by trimming each app-specific external files directory back to its
     * volume root. The primary external storage root is always first. A null entry, meaning an
     * unavailable volume, switches to the /proc/mounts scan instead.
     */
    private fun externalFilesDirsRoots(context: Context): MutableList<String> {
        val list = ArrayList<String>()
        val extRoot = Environment.getExternalStorageDirectory().absolutePath
        list.add(extRoot)

        // Api 19+
        val extFiles = ContextCompat.getExternalFilesDirs(context.applicationContext, null)
        val count = extFiles.size
        // One entry means only primary storage, so there are no other volumes to derive.
        if (count <= 1)
            return list

        for (path in extFiles)
            if (path == null)
                return readProcMounts()

        // Picks the first app directory under the primary root; its depth below that root is used
        // to trim every other entry.
        var sd: File? = null
        for (dir in extFiles) {
            if (dir.absolutePath.startsWith(extRoot)) {
                sd = dir
                break
            }
        }

        // Count the parent steps from the app directory up to the external storage root
        var toDrop = 0
        // Example: from /storage/emulated/0/Android/data/pkg/files, four parent steps reach
        // /storage/emulated/0, so toDrop is 4.
        while (sd != null) {
            sd = sd.parentFile!!
            toDrop++
            if (sd.absolutePath == extRoot)
                break
        }

        if (sd == null)
            return list

        // With toDrop 4, /storage/sdcard1/Android/data/pkg/files becomes /storage/sdcard1. The
        // primary root is skipped because it is already first in the list.
        for (dir in extFiles) {
            var result: File? = dir
            for (i in 0 until toDrop) {
                if (result != null)
                    result = result.parentFile
                else
                    break
            }

            result?.absolutePath?.let {
                if (it != extRoot)
                    list.add(it)
            }
        }
        return list
    }

    /**
     * Forces initialization, so the count includes the phone root.
     */
    fun getVolumeCount(context: Context): Int {
        if (roots.isEmpty())
            initialize(context)
        return roots.size
    }

    /**
     * Keeps rw mount points under the first component of the internal root (/storage/emulated/0
     * gives /storage) that are that root or not one of its ancestors, drops those on the internal
     * root's device, then puts the internal root first.
     */
    private fun readProcMounts(): MutableList<String> {
        val internalRoot = File(Environment.getExternalStorageDirectory().absolutePath).path
        var root = internalRoot
        // Example: /storage/emulated/0 has its second slash at index 8, so root becomes /storage.
        val secondSlash = root.indexOf(separatorChar, 1)
        if (secondSlash >= 0)
            root = root.substring(0, secondSlash)

        val devices = ArrayList<String>()
        val mounts = ArrayList<String>()
        var stream: FileInputStream? = null
        var `in`: DataInputStream? = null
        var reader: BufferedReader? = null
        try {
            stream = FileInputStream("/proc/mounts")
            `in` = DataInputStream(stream)
            reader = BufferedReader(InputStreamReader(`in`))
            for (line in reader.lineSequence()) {
                // Each /proc/mounts line is device, mount point, filesystem type, then options,
                // separated by spaces.
                val words = line.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                // Skips pseudo devices such as tmpfs, so every recorded device starts with the
                // separator.
                if (!words[0].startsWith(separator))
                    continue
                // /storage and /storage/emulated are ancestors of /storage/emulated/0 and are
                // excluded, while /storage/emulated/0 itself and a sibling such as
                // /storage/sdcard1 pass.
                if (words[1].startsWith(root) && (words[1] == internalRoot || !internalRoot.startsWith(words[1])))
                    if (words[3].startsWith("rw")) {
                        devices.add(words[0])
                        mounts.add(words[1])
                    }
            }
        } catch (e: Exception) {
            Log.e("StorageManager", "Error in /proc/mounts", e)
        } finally {
            IoUtils.closeQuietly(reader)
            IoUtils.closeQuietly(`in`)
            IoUtils.closeQuietly(stream)
        }
        val count = devices.size
        // Stays empty if the internal root was not listed. Recorded devices start with the
        // separator, so an empty value matches none of them and nothing is removed.
        var priDevice = ""
        for (i in 0 until count) {
            if (mounts[i] == internalRoot) {
                priDevice = devices[i]
                break
            }
        }
        // j follows the shrinking mounts list while i walks the unchanged devices list. This
        // removes every mount on the internal root's device, including the internal root itself,
        // which is then put back at the front.
        var j = 0
        for (i in 0 until count) {
            if (devices[i] == priDevice) {
                mounts.removeAt(j)
            } else {
                j++
            }
        }
        mounts.add(0, internalRoot)
        return mounts
    }

    /**
     * Takes ownership of mounts and removes the first entry as the phone root, so callers must put
     * the internal root first.
     */
    private fun initRoots(mounts: MutableList<String>, context: Context) {
        if (mounts.size == 0)
            throw AssertionError("Empty root list")

        val res = context.resources
        roots.put(res.getString(StringRes.RootPhone), mounts.removeAt(0))
        // On Lollipop and later only the first extra mount is kept, as the single card. Earlier
        // versions get one numbered card key per extra mount.
        when (val size = mounts.size) {
            0 -> return
            1 -> roots[res.getString(StringRes.RootCard)] = mounts[0]
            else ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    roots[res.getString(StringRes.RootCard)] = mounts[0]
                } else {
                    for (i in 0 until size) {
                        roots.put("${res.getString(StringRes.RootCard)}$i", mounts[i])
                    }
                }
        }
    }

    /**
     * The uri argument only matters when no SD card tree URI can be found. Pre-KitKat returns true
     * without probing, KitKat only tries a direct file write, and later versions also try the
     * document tree.
     */
    fun hasSdCardWritePermission(context: Context, uri: Uri?): Boolean {
        if (roots.isEmpty())
            initialize(context)

        // A single root means only the phone root was found.
        if (roots.size < 2) { // Phone only
            return false
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                return true
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                return isWritableViaFile(context)
            } else {
                return isWritableViaFile(context) || isWritableTree(context, uri)
            }
        }
    }

    /**
     * Probes the first card root by writing a uniquely named file and deleting it. It returns true
     * only if the file appeared, the delete succeeded, and the file is gone afterwards.
     */
    private fun isWritableViaFile(context: Context): Boolean {
        val sdCards = getSdCardRoots(context)
        if (sdCards.isEmpty())
            return false

        val dir = File(sdCards[0])
        val name = createRandomFileName(dir)
        val file = File(dir, name)

        var stream: FileOutputStream? = null
        try {
            stream = FileOutputStream(file)
            stream.write("Yesss...".toByteArray())
        } catch (e: IOException) {
            Log.w("StorageManager", "Error writing test file", e)
        } finally {
            IoUtils.closeQuietly(stream)
        }

        return file.exists() && file.delete() && !file.exists()
    }

    /**
     * The same probe as isWritableViaFile, but the file is created and written through the tree
     * document for the card root.
     */
    private fun isWritableTree(context: Context, uri: Uri?): Boolean {
        if (roots.isEmpty())
            initialize(context)

        if (uri == null && getSdCardUri(context) == null) {
            return false
        }

        val sdCards = getSdCardRoots(context)
        if (sdCards.isEmpty())
            return false

        val dir = File(sdCards[0])
        val name = createRandomFileName(dir)
        // Null when there is no tree URI, or the card root cannot be reached inside the tree.
        val root = findTreeDocumentFile(context, dir) ?: return false
        val file = root.createFile("text/plain", name) ?: return false

        var stream: OutputStream? = null
        try {
            stream = contentResolver.openOutputStream(file.uri)
            stream?.write("Yesss...".toByteArray())
        } catch (e: IOException) {
            Log.w("StorageManager", "Error writing test file", e)
        } finally {
            IoUtils.closeQuietly(stream)
        }

        // Success needs the created document to be visible at the plain file path, and deleting
        // the document to remove it again.
        return File(dir, name).run {
            if (exists()) {
                file.delete()
                !exists()
            } else {
                false
            }
        }
    }

    /**
     * Resolves an existing document only and never creates anything; it returns null as soon as a
     * segment is missing.
     */
    private fun findTreeDocumentFile(context: Context, path: File): DocumentFile? {
        val uri = getSdCardUri(context) ?: return null

        var sdRoot: String? = getTreeFullPath(context, uri)
        val fullPath = path.absolutePath
        // getTreeFullPath returns the separator when the volume is unknown, so that case and a
        // path outside the tree fall back to the matching card root.
        if (sdRoot == null || sdRoot == separator || !fullPath.startsWith(sdRoot))
            sdRoot = findRootForFile(context, path)

        if (sdRoot == null)
            return null

        // Example: /storage/sdcard1/a/b under /storage/sdcard1 gives a/b. A path equal to the root
        // gives "/", which splits to no segments, so the tree root itself is returned.
        var relPath = if (fullPath.length > sdRoot.length) {
            fullPath.substring(sdRoot.length + 1)
        } else {
            "/"
        }

        val parts = relPath.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        var currentFolder = DocumentFile.fromTreeUri(context, uri)
        for (fileName in parts) {
            val newFolder = currentFolder!!.findFile(fileName)
            if (newFolder == null) {
                return null
            }
            currentFolder = newFolder
        }

        return currentFolder
    }

    /**
     * Throws if initialization produced no phone entry.
     */
    fun getPhoneRoot(context: Context): String {
        if (roots.isEmpty())
            initialize(context)

        return roots[context.resources.getString(StringRes.RootPhone)]
            ?: throw RuntimeException("No internal storage found!")
    }

    /**
     * Returns roots whose key starts with the RootCard string, in the map's key order.
     */
    fun getSdCardRoots(context: Context): Array<String> {
        if (roots.isEmpty())
            initialize(context)

        val card = context.resources.getString(StringRes.RootCard)
        val cards = LinkedHashMap<String, String>()
        for ((key, value) in roots) {
            if (key.startsWith(card)) {
                cards[key] = value
            }
        }
        return cards.values.toTypedArray()
    }

    /**
     * Returns the first card root that is a string prefix of the file's absolute path, or null.
     */
    private fun findRootForFile(context: Context, file: File): String? {
        val roots = getSdCardRoots(context)
        for (root in roots) {
            return if (file.absolutePath.startsWith(root)) {
                root
            } else {
                continue
            }
        }
        return null
    }

    /**
     * A tree document id has the form volume:path. primary:Music gives Music, while primary: loses
     * its empty tail in dropLastWhile and gives the separator.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun getTreeDocumentPath(uri: Uri): String {
        val split = DocumentsContract.getTreeDocumentId(uri).split(":".toRegex()).dropLastWhile { it.isEmpty() }
        if (split.size >= 2)
            return split[1]
        else
            return separator
    }

    /**
     * Joins the volume's mount path with the tree's path inside that volume. For example,
     * /storage/emulated/0 and Music give /storage/emulated/0/Music. Returns the separator when
     * StorageVolumes knows no path for the volume id.
     */
    private fun getTreeFullPath(context: Context, uri: Uri): String {
        val vid = StorageVolumes.findVolumePath(context, getVolumeId(uri))
        if (vid != null) {
            var volumePath = vid
            if (volumePath.endsWith(separator))
                volumePath = volumePath.substring(0, volumePath.length - 1)

            var fullPath = getTreeDocumentPath(uri)
            if (fullPath.endsWith(separator))
                fullPath = fullPath.substring(0, fullPath.length - 1)

            if (fullPath.isNotEmpty()) {
                volumePath = if (fullPath.startsWith(separator))
                    volumePath + fullPath
                else
                    volumePath + separator + fullPath
            }
            return volumePath
        }
        return separator
    }

    /**
     * The part of the tree document id before the first colon, for example primary from
     * primary:Music.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun getVolumeId(uri: Uri): String? {
        val split = DocumentsContract.getTreeDocumentId(uri).split(":".toRegex()).dropLastWhile { it.isEmpty() }
        if (split.isNotEmpty())
            return split[0]
        else
            return null
    }

    /**
     * Prefers the URI saved by persistTreeUri. Otherwise it builds an external storage tree URI
     * from the secondary volume value, followed by an encoded colon, which makes the tree the root
     * of that volume. Returns null if neither exists.
     */
    fun getSdCardUri(context: Context): Uri? {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val uri = prefs.getString("SDCardSharedURI", null)

        return if (uri == null) {
            StorageVolumes.findSecondaryVolumePath(context)?.let {
                Uri.Builder()
                    .scheme("content")
                    .authority("com.android.externalstorage.documents")
                    .encodedPath("tree/$it%3A")
                    .build()
            }
        } else {
            Uri.parse(uri)
        }
    }

    /**
     * Draws random numbers until the name is not taken in dir, so probes do not overwrite existing
     * files.
     */
    private fun createRandomFileName(dir: File): String {
        val rnd = Random()
        var fname: String
        do {
            fname = "${Math.abs(rnd.nextInt())}.txt"
        } while (File(dir, fname).exists())
        return fname
    }

    /**
     * Takes persistent read and write access to the chosen tree so it survives restarts, then
     * saves it for getSdCardUri.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    fun persistTreeUri(context: Context, treeUri: Uri) {
        if (roots.isEmpty())
            initialize(context)

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            return

        // Persist access permissions.
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val takeFlags: Int =
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION

        contentResolver.takePersistableUriPermission(treeUri, takeFlags)
        prefs.edit().putString("SDCardSharedURI", treeUri.toString()).apply()
    }

    /**
     * Releases the current tree permission if there is one; a failure is only logged. The saved
     * preference is removed either way, so getSdCardUri falls back to the built URI.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    fun releaseTreeUri(context: Context) {
        if (roots.isEmpty())
            initialize(context)

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            return

        val prefs = PreferenceManager.getDefaultSharedPreferences(context)

        val uri = getSdCardUri(context)
        if (uri != null) {
            try {
                val takeFlags: Int =
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                contentResolver.releasePersistableUriPermission(uri, takeFlags)
            } catch (e: Exception) {
                Log.w("SDCardPermission", "Error removing permissions", e)
            }
        }

        prefs.edit().remove("SDCardSharedURI").apply()
    }

    /**
     * Returns false if the path already exists. Direct mkdirs is tried first; on Lollipop and
     * later, findDocumentFile with a null MIME type creates each missing segment as a directory
     * through the tree.
     */
    fun createDirectory(context: Context, path: File): Boolean {
        if (path.exists())
            return false
        else if (path.mkdirs())
            return true

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            findDocumentFile(context, path, null)?.let { return true }

        return false
    }

    /**
     * Returns true for a missing path and false for a non-empty directory. Otherwise it tries each
     * method in turn until the path no longer exists: direct delete, media store delete by data
     * path, registering the path as an image and deleting again, then the document tree.
     */
    fun deleteFile(context: Context, path: File): Boolean {
        if (roots.isEmpty())
            initialize(context)

        if (!path.exists())
            return true

        if (path.isDirectory) {
            val content = path.list()
            if (content != null && !content.isEmpty())
                return false
        }

        path.delete()
        if (!path.exists())
            return true

        val filePath = arrayOf(path.absolutePath)

        // Try deleting through the media store
        val filesUri = MediaStore.Files.getContentUri("external")
        contentResolver.delete(filesUri, "_data=?", filePath)
        if (!path.exists())
            return true

        // Register the file as an image, then delete it through the media store again
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.DATA, path.absolutePath)
        // The second media store delete below only differs because of this insert.
        contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)

        contentResolver.delete(filesUri, "_data=?", filePath)
        if (!path.exists())
            return true

        // Delete using SAF
        var file: DocumentFile? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            file = findTreeDocumentFile(context, path)
        if (file?.delete() == true && !path.exists())
            return true

        return false
    }

    /**
     * Like findTreeDocumentFile, but creates missing segments. A segment named like the target
     * becomes a file with mimeType when one is given; every other missing segment becomes a
     * directory.
     */
    private fun findDocumentFile(context: Context, path: File, mimeType: String?): DocumentFile? {
        val uri = getSdCardUri(context) ?: return null

        var sdRoot: String? = getTreeFullPath(context, uri)
        val fullPath = path.absolutePath
        if (sdRoot == null || sdRoot == separator || !fullPath.startsWith(sdRoot))
            sdRoot = findRootForFile(context, path)

        if (sdRoot == null)
            return null

        var relPath = if (fullPath.length > sdRoot.length) {
            fullPath.substring(sdRoot.length + 1)
        } else {
            "/"
        }

        val targetName = path.name
        val parts = relPath.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        var currentFolder = DocumentFile.fromTreeUri(context, uri)
        for (fileName in parts) {
            var newFolder = currentFolder!!.findFile(fileName)
            if (newFolder == null) {
                if (mimeType == null || fileName != targetName)
                    newFolder = currentFolder.createDirectory(fileName)
                else
                    newFolder = currentFolder.createFile(mimeType, fileName)

                if (newFolder == null)
                    return null
            }
            currentFolder = newFolder
        }
        return currentFolder
    }

    /**
     * Tries a plain FileOutputStream first. On Lollipop and later a failure goes through the tree
     * instead. Appending needs an existing document, while overwriting may create the file and its
     * folders. It throws IOException if no document or stream is available.
     */
    fun openOutputStream(
        context: Context,
        path: File,
        append: Boolean,
        mimeType: String?
    ): OutputStream {
        if (roots.isEmpty())
            initialize(context)

        try {
            return FileOutputStream(path, append)
        } catch (e: IOException) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val file: DocumentFile?
                if (append)
                    file = findTreeDocumentFile(context, path)
                else
                    file = findDocumentFile(context, path, mimeType)

                if (file != null) {
                    // "wa" opens the document for append and "w" for writing.
                    contentResolver.openOutputStream(file.uri, if (append) "wa" else "w")?.let { return it }
                }
                throw IOException("Can't find document $path")
            } else {
                throw e
            }
        }
    }
}
