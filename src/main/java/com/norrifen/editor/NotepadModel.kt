/*
 * Holds an editor's text and runs file loads and saves through a content resolver, one background
 * coroutine at a time. Each of load, save and saveAndLoad refuses to start while job is set, and
 * setJob mirrors that into the loading flag. Each coroutine clears the job on the main thread when
 * it finishes. File I/O runs off the main thread, while text, the status flag and error messages
 * are set inside main-thread blocks. The status flag is raised by any new text and lowered only
 * after a save writes without error.
 */
package com.norrifen.editor

import android.content.ContentResolver
import android.net.Uri
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.norrifen.livedata.DistinctBooleanLiveData
import com.norrifen.livedata.IntLiveData
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NotepadModel : ViewModel() {

    companion object {
        /**
         * Appended after every line read, so a file whose last line lacks a newline gains one on
         * load.
         */
        private val LINE_SEPARATOR: String = System.getProperty("line.separator")
    }

    /**
     * Set from launch until the coroutine clears it on the main thread; onCleared cancels it.
     */
    private var job: Job? = null
    private val status = DistinctBooleanLiveData()
    /**
     * Only setDirty and isDirty touch this value; nothing else in this class reads it.
     */
    private var dirty = false

    val isReadOnly: Boolean get() = status.getCurrent()

    // Every new text value raises the status flag; a successful save clears it
    val text = object : MutableLiveData<CharSequence>() {
        override fun setValue(value: CharSequence) {
            super.setValue(value)
            status.setIfChanged(true)
        }
    }
    private val loading = DistinctBooleanLiveData()
    val messages = IntLiveData(true)

    private var fileUri: Uri? = null


    /**
     * Called on the calling thread when a job starts and on the main thread when it ends.
     */
    private fun setJob(job: Job?) {
        this.job = job
        loading.setIfChanged(job != null)
    }

    override fun onCleared() {
        job?.cancel()
    }

    fun getFileUri(): Uri? = fileUri

    fun setFileUri(uri: Uri?) {
        this.fileUri = uri
    }

    fun isDirty(): Boolean = dirty

    fun setDirty(dirty: Boolean) {
        this.dirty = dirty
    }

    fun getStatus(): DistinctBooleanLiveData = status

    private suspend fun loadContents(
        uri: Uri, resolver: ContentResolver, scope: CoroutineScope
    ) {
        val sb = StringBuilder()
        try {
            BufferedReader(InputStreamReader(resolver.openInputStream(uri))).use { reader ->
                while (scope.isActive) {
                    // Checking isActive before each line lets a cancelled job stop mid-file, and
                    // readLine returns null at end of stream. For example, "a\nb" is rebuilt as
                    // "a", separator, "b", separator.
                    val line = reader.readLine() ?: break
                    sb.append(line).append(LINE_SEPARATOR)
                }
            }
            withContext(Dispatchers.Main) {
                // Re-checked after the switch, so a job cancelled while reading does not overwrite
                // the text or the file URI.
                if (scope.isActive) {
                    text.value = sb.toString()
                    setFileUri(uri)
                }
            }
        } catch (e: Exception) {
            // Any exception from opening or reading lands here and only posts errLoading, leaving
            // text and fileUri unchanged.
            withContext(Dispatchers.Main) {
                messages.setNumber(AppResources.Strings.errLoading)
            }
        }
    }

    private suspend fun saveContents(
        uri: Uri, content: String, resolver: ContentResolver, scope: CoroutineScope
    ) {
        try {
            // "wt" truncates; plain "w" leaves the tail of a longer old file behind.
            OutputStreamWriter(resolver.openOutputStream(uri, "wt")).use { writer ->
                writer.write(content, 0, content.length)
            }
            // The URI is recorded only once the write finishes without error, before the status
            // flag is cleared.
            setFileUri(uri)
            withContext(Dispatchers.Main) {
                if (scope.isActive) {
                    // Clearing the flag here is what lets saveAndLoad go on to its load.
                    status.setIfChanged(false)
                }
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                messages.setNumber(AppResources.Strings.errSaving)
            }
        }
    }

    fun load(uri: Uri, resolver: ContentResolver) {
        // A request made while another job runs is dropped silently, not queued.
        if (job != null) return
        setJob(GlobalScope.launch {
            if (isActive) {
                loadContents(uri, resolver, this)
            }
            withContext(Dispatchers.Main) {
                setJob(null)
            }
        })
    }

    fun save(uri: Uri?, resolver: ContentResolver) {
        if (job != null) return
        // An explicit URI wins; otherwise the last loaded or saved one is reused.
        val fuUri = uri ?: this.fileUri
        if (fuUri == null) {
            messages.setNumber(AppResources.Strings.noFile)
            return
        }
        // The text is captured before the coroutine starts, so edits made during the save are not
        // written.
        val content = text.value.toString()
        setJob(GlobalScope.launch {
            if (isActive) {
                saveContents(fuUri, content, resolver, this)
            }
            withContext(Dispatchers.Main) {
                setJob(null)
            }
        })
    }

    fun saveAndLoad(loadUri: Uri, resolver: ContentResolver) {
        val old = fileUri
        // Needs an existing file URI to save to; without one nothing happens and no message is
        // posted.
        if (job != null || old == null) return
        setJob(GlobalScope.launch {
            if (isActive) {
                val content = text.value.toString()
                saveContents(old, content, resolver, this)
            }
            // Save errors are caught inside saveContents; a failed save leaves the status flag
            // raised, so the load is skipped.
            if (isActive && !status.getCurrent()) {
                // Both steps share one scope, so cancelling between them skips the load too.
                loadContents(loadUri, resolver, this)
            }
            withContext(Dispatchers.Main) {
                setJob(null)
            }
        })
    }
}
