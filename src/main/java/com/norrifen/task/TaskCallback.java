package com.norrifen.task;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Core callback that handles running tasks.
 */
public abstract class TaskCallback<Result> {

    /**
     * Called after the task returns from [.execute].
     *
     * @param retainedTaskFragment the task that has been completed.
     * @param result of task
     */
    public Object onResult(RetainedTaskFragment retainedTaskFragment, Result result, Continuation<? super Unit> continuation) throws Throwable {
        // Default does nothing; returning Unit.INSTANCE tells the Kotlin coroutine caller this
        // call completed without suspending.
        return Unit.INSTANCE;
    }

    /**
     * If an exception is thrown in the [.execute]. Then the exception is sent here.
     * This allows the developer to handle the exception as needed (ignore, log & ignore or report)
     *
     * @param t exception
     */
    public Object onError(RetainedTaskFragment retainedTaskFragment, Throwable t, Continuation<? super Unit> continuation) {
        // Default swallows the error; override to log or report it.
        return Unit.INSTANCE;
    }

    /**
     * Runs the task.
     *
     * @param retainedTaskFragment the task this runs on.
     */
    public abstract Object execute(RetainedTaskFragment retainedTaskFragment, Continuation<? super Result> continuation);

    /**
     * Cancel / Interrupt this task gracefully.
     */
    public Object onCancel(RetainedTaskFragment retainedTaskFragment, Continuation<? super Unit> continuation) {
        // Default ignores cancellation; override to stop work in execute.
        return Unit.INSTANCE;
    }
}
