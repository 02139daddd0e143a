/*
 * Hosts one fragment per screen and runs the background tasks that its fragments register.
 * onCreate applies the title extra, calls the handleActionBar and doStart hooks, then adds the
 * fragment named in the launch intent. Fragments later end the screen through finishWithResult.
 * Tasks are stored in a SparseArray under ids counted up from 0. addTask only registers a task and
 * startTask runs one by id. onStop and onDestroy forward to every registered task, and onDestroy
 * also detaches, cancels and drops them all.
 */
package com.norlatix.common.base;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.norlatix.common.data.CommonConstants;

/**
 * Base of the cashier's screens. It runs the tasks of its fragments (it is their TaskManager),
 * shows the fragment named by the intent extra KEY_FRAGMENT with the arguments KEY_FRAGMENT_ARGUMENTS
 * and title KEY_FRAGMENT_TITLE, and returns the fragment's result to the caller.
 */
public class BaseActivity extends Activity implements TaskManager {
    private static final String TAG = "BaseActivity";

    /** Extras of the returned intent that name the outcome for the caller: 0 paid, else failed. */
    public static final String KEY_RESULT_CODE = "code";
    public static final String KEY_RESULT_MESSAGE = "message";

    /**
     * Registered tasks by id. Entries are only removed all at once in onDestroy, so an id stays
     * valid for the life of the screen.
     */
    private final SparseArray<Task<?, ?>> mTasks = new SparseArray<Task<?, ?>>();
    /**
     * Next id to hand out: the first task gets 0, the next 1, and so on, so ids never repeat
     * within one activity instance.
     */
    private int mNextTaskId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra(CommonConstants.KEY_FRAGMENT_TITLE);
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }
        handleActionBar();
        doStart();
        // On re-creation the fragment manager restores the fragment from the saved state, so
        // adding it again here would put a second copy on screen.
        if (savedInstanceState == null) {
            showFragment(getIntent());
        }
    }

    /** Called from onCreate after the action bar is set up; subclasses set up their window here. */
    protected void doStart() {
    }

    /** Called from onCreate; subclasses set up the action bar here. */
    protected void handleActionBar() {
    }

    private void showFragment(Intent intent) {
        String name = intent.getStringExtra(CommonConstants.KEY_FRAGMENT);
        // With no fragment class name the screen stays empty rather than failing.
        if (TextUtils.isEmpty(name)) {
            return;
        }
        // Fragment.instantiate creates the class by name and sets the argument bundle, which may
        // be null.
        Fragment fragment = Fragment.instantiate(this, name,
                intent.getBundleExtra(CommonConstants.KEY_FRAGMENT_ARGUMENTS));
        // The fragment fills the activity's content view and is tagged with the KEY_FRAGMENT_FLAG
        // extra.
        getFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment, intent.getStringExtra(CommonConstants.KEY_FRAGMENT_FLAG))
                .commit();
    }

    /**
     * Ends the screen with a fragment's result. The caller gets the fragment's bundle, plus its
     * outcome as KEY_RESULT_CODE (the fragment's KEY_ERR_CODE) and KEY_RESULT_MESSAGE (its
     * KEY_ERR_DESC).
     */
    public void finishWithResult(int resultCode, Bundle data) {
        Intent intent = new Intent();
        if (data != null) {
            intent.putExtras(data);
            // A missing KEY_ERR_CODE becomes -1. These two extras are put after the bundle, so
            // they replace any entries under the same keys. With null data the caller gets an
            // intent with no extras.
            intent.putExtra(KEY_RESULT_CODE, data.getInt(CommonConstants.KEY_ERR_CODE, -1));
            intent.putExtra(KEY_RESULT_MESSAGE, data.getString(CommonConstants.KEY_ERR_DESC));
        }
        setResult(resultCode, intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Each task's listener is detached before cancel and doDestory run on it. The map is
        // cleared afterwards, so old ids become unknown to startTask and cancelTask.
        for (int i = 0; i < mTasks.size(); i++) {
            Task<?, ?> task = mTasks.valueAt(i);
            task.unsetTaskListener();
            task.cancel();
            task.doDestory();
        }
        mTasks.clear();
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // Every registered task is told that the screen stopped, whether or not it was started,
        // and it stays registered.
        for (int i = 0; i < mTasks.size(); i++) {
            mTasks.valueAt(i).doStop();
        }
        super.onStop();
    }

    @Override
    public <Progress, TaskResult> int addTask(Task<Progress, TaskResult> task,
            TaskListener<Progress, TaskResult> listener) {
        // The listener is attached at registration, but the task is not started here.
        task.setTaskListener(listener);
        int id = mNextTaskId++;
        mTasks.put(id, task);
        return id;
    }

    @Override
    public <TaskResult> int addTask(Task<Void, TaskResult> task,
            final TaskCompleteListener<TaskResult> listener) {
        // Adapts the single-callback listener. Only completion is forwarded, and a null listener
        // is tolerated, so the task may run with no one listening.
        return addTask(task, new TaskListener<Void, TaskResult>() {
            @Override
            public void onTaskStart() {
            }

            @Override
            public void onProgressUpdate(Void progress) {
            }

            @Override
            public void onTaskComplete(TaskResult result) {
                if (listener != null) {
                    listener.onTaskComplete(result);
                }
            }

            @Override
            public void onTaskCancelled(TaskResult result) {
            }
        });
    }

    @Override
    public <Progress, TaskResult> int addAndStartTask(Task<Progress, TaskResult> task,
            TaskListener<Progress, TaskResult> listener) {
        int id = addTask(task, listener);
        startTask(id);
        return id;
    }

    @Override
    public <TaskResult> int addAndStartTask(Task<Void, TaskResult> task,
            TaskCompleteListener<TaskResult> listener) {
        int id = addTask(task, listener);
        startTask(id);
        return id;
    }

    @Override
    public void startTask(int taskId) {
        // Plain starts use the fifo form with true.
        startTask(taskId, true);
    }

    /** Tasks run one after another on AsyncTask's serial executor, so every start is in order. */
    @Override
    public void startTask(int taskId, boolean fifo) {
        // An unknown id, or one from before onDestroy cleared the map, only logs a warning.
        Task<?, ?> task = mTasks.get(taskId);
        if (task == null) {
            Log.w(TAG, "no task " + taskId);
            return;
        }
        task.start();
    }

    @Override
    public void cancelTask(int taskId) {
        // Cancelling an unknown id is silently ignored.
        Task<?, ?> task = mTasks.get(taskId);
        if (task != null) {
            task.cancel();
        }
    }
}
