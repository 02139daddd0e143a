/*
 * Pairs one task with its own listener callbacks, which are empty here for subclasses to override.
 * The task is registered with the manager once, on the first start, and the id is kept. Later
 * starts rerun that same registration with new parameters from onPrepareParameters.
 */
package com.norlatix.common.base;

import com.norlatix.common.data.SortedParameter;

/**
 * Connects one task to a TaskManager and listens to it. Each start() prepares fresh parameters
 * and runs the task again.
 */
public abstract class TaskAdapter<TaskType extends Task<Progress, TaskResult>, Progress, TaskResult>
        implements TaskListener<Progress, TaskResult> {
    protected final TaskManager mTaskManager;
    protected final TaskType mTask;
    /**
     * -1 until the first start registers the task.
     */
    private int mTaskId = -1;

    public TaskAdapter(TaskManager taskManager, TaskType task) {
        mTaskManager = taskManager;
        mTask = task;
    }

    public TaskType getTask() {
        return mTask;
    }

    /** Parameters of the next run; none by default. */
    protected SortedParameter onPrepareParameters() {
        return null;
    }

    public void start() {
        // Parameters are set before registering or starting, so every run, reruns included, sees
        // the ones prepared for it.
        mTask.setParams(onPrepareParameters());
        if (mTaskId < 0) {
            mTaskId = mTaskManager.addTask(mTask, this);
        }
        mTaskManager.startTask(mTaskId);
    }

    public void cancel() {
        // Before the first start there is no id and nothing to cancel.
        if (mTaskId >= 0) {
            mTaskManager.cancelTask(mTaskId);
        }
    }

    @Override
    public void onTaskStart() {
    }

    @Override
    public void onProgressUpdate(Progress progress) {
    }

    @Override
    public void onTaskComplete(TaskResult result) {
    }

    @Override
    public void onTaskCancelled(TaskResult result) {
    }
}
