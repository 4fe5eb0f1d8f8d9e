package com.norrifen.task;

/**
 * Looks up a task by its tag.
 *
 */
public interface TaskProvider {

    /**
     * The result for an unknown tag is left to implementations.
     */
    public RetainedTaskFragment getTask(String tag);
}
