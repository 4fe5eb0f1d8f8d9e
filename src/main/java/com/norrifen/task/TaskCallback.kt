package com.norrifen.task

/**
 * Core callback that handles running tasks.
 */
abstract class TaskCallback {

    /**
     * Called after the task returns from [.doInBackgroundT].
     *
     * @param retainedTaskFragment the task that has been completed.
     * @param result of task
     */
    open suspend fun onPostExecuteT(retainedTaskFragment: RetainedTaskFragment, result: Any?) {
        // Default does nothing.
    }

    /**
     * If an exception is thrown in the [.doInBackgroundT]. Then the exception is sent here.
     * This allows the developer to handle the exception as needed (ignore, log & ignore or report)
     *
     * @param t exception
     */
    open suspend fun onError(retainedTaskFragment: RetainedTaskFragment, t: Throwable) {
        // Default swallows the error; override to log or report it.
    }

    /**
     * Runs the task.
     *
     * @param retainedTaskFragment the task this runs on.
     */
    abstract suspend fun doInBackgroundT(retainedTaskFragment: RetainedTaskFragment): Any?

    /**
     * Cancel / Interrupt this task gracefully.
     */
    open suspend fun onCancel(retainedTaskFragment: RetainedTaskFragment) {
        // Default ignores cancellation; override to stop work in doInBackgroundT.
    }
}
