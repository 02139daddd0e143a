/*
 * Full set of task callbacks. TaskAdapter implements it with empty bodies, and BaseActivity
 * attaches it to a task at registration.
 */
package com.norlatix.common.base;

/**
 * Receives the events of a task run: start, progress, completion and cancellation.
 */
public interface TaskListener<Progress, TaskResult> {
    void onTaskStart();

    void onProgressUpdate(Progress progress);

    void onTaskComplete(TaskResult result);

    void onTaskCancelled(TaskResult result);
}
