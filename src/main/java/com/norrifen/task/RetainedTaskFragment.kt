package com.norrifen.task

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.norrifen.smartalert.AlertStyle
import com.norrifen.smartalert.SmartAlertDialog
import com.norrifen.task.TaskResources.TaskStrings
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Headless fragment, retained across configuration changes, that runs one TaskCallback at a time
 * off the main thread. Its progress dialog belongs to the current activity: it is rebuilt from the
 * stored title, message, step and progress on every start and dropped on every stop.
 */
class RetainedTaskFragment : Fragment() {
    /**
     * The running task; null when idle.
     */
    var job: Job? = null
        private set
    private var title: String? = null
    private var message: String? = null
    private var steps = 1
    private var step = 1
    private var maxProgress = 100
    private var progress = 0
    private var callback: TaskCallback? = null
    private var stopping = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true
    }

    override fun onStart() {
        super.onStart()
        if (job != null) showDialog()
    }

    override fun onStop() {
        dismissDialog()
        super.onStop()
    }

    /**
     * Runs callback.doInBackgroundT off the main thread under a progress dialog, then
     * onPostExecuteT, or onError if it threw, on the main thread once the dialog is gone. Returns
     * null and starts nothing while another task runs or when the fragment has no activity.
     */
    fun executeTask(title: String, message: String, steps: Int, callback: TaskCallback): RetainedTaskFragment? {
        if (job != null || activity == null) return null
        this.title = title
        this.message = message
        this.steps = steps
        step = 1
        progress = 0
        this.callback = callback
        stopping = false
        job = GlobalScope.launch(Dispatchers.Main) {
            var result: Any? = null
            var error: Throwable? = null
            try {
                result = withContext(Dispatchers.Default) { callback.doInBackgroundT(this@RetainedTaskFragment) }
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                error = t
            }
            dismissDialog()
            job = null
            this@RetainedTaskFragment.callback = null
            if (error != null) callback.onError(this@RetainedTaskFragment, error)
            else callback.onPostExecuteT(this@RetainedTaskFragment, result)
        }
        showDialog()
        return this
    }

    /**
     * Main thread only.
     */
    fun updateProgress(max: Int, progress: Int) {
        maxProgress = max
        this.progress = progress
        updateDialog()
    }

    /**
     * Moves to the next of the steps given to executeTask; stepTotal is the size of the new step
     * (the importer passes its event count), and its progress starts at 0. Main thread only.
     */
    fun advanceStep(stepTotal: Int) {
        step++
        maxProgress = stepTotal
        progress = 0
        updateDialog()
    }

    /**
     * The cancel button asks the task to stop (onCancel) and keeps the dialog open until it ends.
     */
    private fun cancelTask() {
        stopping = true
        dialog?.setMessageText(getString(TaskStrings.waitStopping))
        val task = callback ?: return
        GlobalScope.launch(Dispatchers.Main) { task.onCancel(this@RetainedTaskFragment) }
    }

    // The progress dialog of the running task, on the current activity.
    private var dialog: SmartAlertDialog? = null

    private fun showDialog() {
        dialog = SmartAlertDialog(requireActivity(), AlertStyle.Progress, false, false)
            .setTitleText(title)
            .setMessageText(if (stopping) getString(TaskStrings.waitStopping) else message)
            .setIndeterminate(false)
            .setNegativeButtonRes(TaskStrings.waitCancel) { cancelTask(); false }
        dialog?.show()
        updateDialog()
    }

    private fun updateDialog() {
        dialog?.setMaxProgress(maxProgress)?.setProgress(progress)
            ?.setProgressStep(String.format(getString(TaskStrings.TaskPass), step, steps))
    }

    private fun dismissDialog() {
        dialog?.dismiss()
        dialog = null
    }

    companion object {
        /**
         * The task fragment added to activity under tag, or null.
         */
        @JvmStatic
        fun findTask(activity: FragmentActivity, tag: String): RetainedTaskFragment? =
            activity.supportFragmentManager.findFragmentByTag(tag) as RetainedTaskFragment?

        /**
         * A new fragment is added at once (commitNow) so that executeTask can start it right away.
         */
        @JvmStatic
        fun getOrCreateTask(activity: FragmentActivity, tag: String): RetainedTaskFragment =
            findTask(activity, tag) ?: RetainedTaskFragment().also {
                activity.supportFragmentManager.beginTransaction().add(it, tag).commitNow()
            }
    }
}
