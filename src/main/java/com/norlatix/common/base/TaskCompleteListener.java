/*
 * Single-callback listener that BaseActivity wraps into a full TaskListener.
 */
package com.norlatix.common.base;

/**
 * Receives only the completion of a task that reports no progress.
 */
public interface TaskCompleteListener<TaskResult> {
    void onTaskComplete(TaskResult result);
}
