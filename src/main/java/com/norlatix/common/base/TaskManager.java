package com.norlatix.common.base;

/**
 * 任务管理类，用于管理任务的执行。
 */
public interface TaskManager {

    /**
     * 添加任务，但不开始任务。
     * 
     * @param task
     *            任务
     * @param listener
     *            监听器
     * @return 任务id
     */
    <Progress, TaskResult> int addTask(Task<Progress, TaskResult> task, TaskListener<Progress, TaskResult> listener);
    /**
     * 添加任务，但不开始任务。
     *
     * @param task
     *            任务
     * @param listener
     *            监听器
     * @return 任务id
     */
    <TaskResult> int addTask(Task<Void, TaskResult> task, TaskCompleteListener<TaskResult> listener);
    /**
     * 添加任务，并开始任务。
     * 
     * @param task
     *            任务
     * @param listener
     *            监听器
     * @return 任务id
     */
    <Progress, TaskResult> int addAndStartTask(Task<Progress, TaskResult> task,
            TaskListener<Progress, TaskResult> listener);
    /**
     * 添加任务，并开始任务。
     *
     * @param task
     *            任务
     * @param listener
     *            监听器
     * @return 任务id
     */
    <TaskResult> int addAndStartTask(Task<Void, TaskResult> task,
                                     TaskCompleteListener<TaskResult> listener);

    /**
     * 开始指定的任务。
     * 
     * @param taskId
     *            任务id
     */
    void startTask(int taskId);

    /**
     * 开始指定的任务。
     * 
     * @param taskId
     *            任务id
     * @param fifo
     *            是否先进先出
     */
    void startTask(int taskId, boolean fifo);

    /**
     * 取消任务。
     * 
     * @param taskId
     *            任务id
     */
    void cancelTask(int taskId);
}
