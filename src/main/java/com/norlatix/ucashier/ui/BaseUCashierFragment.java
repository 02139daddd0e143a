/*
 * Base for cashier fragments that hold a pending result and hand it to the host activity when the
 * flow ends. onCreate passes the arguments to handleArguments. onCreateView and onActivityCreated
 * are final and forward to doInflateView and doActivityCreated. Tasks run through the host, cast
 * to TaskManager. setResult only records the code and bundle, and nothing is returned until finish
 * is called.
 */
package com.norlatix.ucashier.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norlatix.common.base.BaseActivity;
import com.norlatix.common.base.TaskManager;

/**
 * Base of the cashier's fragments. They live in a BaseActivity, which runs their tasks and returns
 * their result to the screen that started the cashier.
 */
public class BaseUCashierFragment extends Fragment {
    public static final int RESULT_OK = Activity.RESULT_OK;
    /**
     * RESULT_FIRST_USER is the first code free for application use, so it cannot be mistaken for
     * OK or cancelled.
     */
    public static final int RESULT_ERROR = Activity.RESULT_FIRST_USER;

    /**
     * Stays RESULT_CANCELED with no data if finish runs before setResult.
     */
    private int mResultCode = Activity.RESULT_CANCELED;
    private Bundle mResultData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses can read their arguments without a null check.
        handleArguments(getArguments() != null ? getArguments() : new Bundle());
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return doInflateView(inflater, container, savedInstanceState);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        doActivityCreated(savedInstanceState);
    }

    /** Creates the fragment's view; none by default. */
    public View doInflateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return null;
    }

    /** Reads the fragment's arguments (an empty bundle when it has none). */
    protected void handleArguments(Bundle arguments) {
    }

    /** Called once the activity is created and the view exists. */
    public void doActivityCreated(Bundle savedInstanceState) {
    }

    public TaskManager getTaskManager() {
        // Requires a host that implements TaskManager, such as BaseActivity, and any other host
        // throws ClassCastException here. Returns null once the fragment is detached, since
        // getActivity does.
        return (TaskManager) getActivity();
    }

    /** The result finish() returns: RESULT_OK or RESULT_ERROR with a bundle. */
    public void setResult(int resultCode, Bundle data) {
        mResultCode = resultCode;
        mResultData = data;
    }

    /**
     * Ends the flow named by flag and returns the result set by setResult to the screen that
     * started the cashier. Does nothing once the fragment has left its activity.
     */
    public void finish(String flag, boolean close) {
        Activity activity = getActivity();
        // A host that is already finishing is finished again without a new result, so any result
        // it already set is kept. A host that is not a BaseActivity is simply finished.
        if (activity instanceof BaseActivity && !activity.isFinishing()) {
            ((BaseActivity) activity).finishWithResult(mResultCode, mResultData);
        } else if (activity != null) {
            activity.finish();
        }
    }
}
