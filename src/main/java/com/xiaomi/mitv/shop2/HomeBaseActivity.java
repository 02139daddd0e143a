/*
 * Base screen for activities that show their content as fragments in one container view.
 * Subclasses supply a layout that must include the fragment_view container, and onCreate keeps
 * that view for show and hide. startLoading shows a loading fragment and arms a five-minute
 * timeout that shows a failure page. Any switch to a fragment other than the loading one clears
 * every pending handler callback, which also cancels that timeout. onResume and onPause log
 * matching start and end statistics for the screen.
 */
package com.xiaomi.mitv.shop2;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.xiaomi.mitv.shop2.fragment.LoadingFailureFragment;
import com.xiaomi.mitv.shop2.fragment.LoadingFragment;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.o2o.sdk.O2oStats;

import java.util.HashMap;

public abstract class HomeBaseActivity extends Activity {

	private static final String TAG = HomeBaseActivity.class
			.getCanonicalName();
	protected Handler mHandler = new Handler();
	protected View mFragmentWrapper;
	/**
	 * 5 × 60 × 1000 = 300000 ms, five minutes.
	 */
	private static final int LOADING_TIMEOUT = 5 * 60 * 1000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// findViewById runs after setContentView, so the layout from getResouceLayout must contain
		// fragment_view.
		setContentView(getResouceLayout());
		mFragmentWrapper = findViewById(R.id.fragment_view);
	}

	abstract public int getResouceLayout();
    /**
     * Event 1620 is logged with 0 here and with 1 in onPause, pairing enter and leave for every
     * subclass.
     */
    protected void onResume() {
        super.onResume();
        App.getInstance().STATISTIC.logEvent(1620, 0, 0, null);
        MyMiStatInterface.recordPageStart(this, null);
        String activityName = getClass().getSimpleName();
        O2oStats.trackScreenView(activityName, activityName);
    }

    protected void onPause() {
        super.onPause();
        App.getInstance().STATISTIC.logEvent(1620, 1, 0, null);
        MyMiStatInterface.recordPageEnd();
        String activityName = getClass().getSimpleName();
        O2oStats.trackScreenExit(activityName);
    }

    /**
     * Arms the timeout before switching; showing a LoadingFragment does not clear handler
     * callbacks, so the timeout stays pending.
     */
    protected void startLoading() {
        Log.i(TAG, "startLoading");
        mFragmentWrapper.setVisibility(View.VISIBLE);
        setTimeoutEvent();
        Fragment fragment = new LoadingFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        switchFragment(fragment, false);
    }

    /**
     * Clears the timeout, removes the loading fragment only if it is visible, and hides the
     * container. It does nothing once the activity is finishing.
     */
    protected void endLoading() {
        if (isFinishing()) {
            return;
        }
        clearTimeoutEvent();
        final Fragment loadingFragment = getFragment(LoadingFragment.class
                .getCanonicalName());
        if (loadingFragment != null) {
            FragmentTransaction ft = getFragmentManager()
                    .beginTransaction();
            ft.remove(loadingFragment);
            ft.commitAllowingStateLoss();
        }
        mFragmentWrapper.setVisibility(View.GONE);
    }

    protected void showFailurePage() {
        showFailurePage(getString(R.string.home_abort_error));
    }

    protected void showFailurePage(String failtureMessage) {
        Log.d(TAG, "showFailurePage");
        HashMap<String, String> switchHashMap = new HashMap<String, String>();
        switchHashMap.put("error", this.getClass().getSimpleName() + ":" + failtureMessage);
        MyMiStatInterface.recordCountEvent("ERROR_STAT",
                "ERROR", switchHashMap);
        Fragment fragment = new LoadingFailureFragment();
        Bundle bundle = new Bundle();
        bundle.putString("message", failtureMessage);
        fragment.setArguments(bundle);
        switchFragment(fragment, false);
    }

    protected void switchFragment(Fragment fragment) {
        switchFragment(fragment, false);
    }

    protected void switchFragment(Fragment fragment, boolean addToBack) {
        switchFragment(fragment, addToBack, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    }

    protected void switchFragment(Fragment fragment, boolean addToBack, int transitionStyle) {
        // Any non-loading fragment cancels all handler callbacks, including the loading timeout.
        // This runs even when the method then returns early.
        if (!(fragment instanceof LoadingFragment)) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (isFinishing()) {
            return;
        }
        // Fragments are tagged with their class's canonical name, so a visible fragment of the
        // same class is not replaced; one instance per class shows at a time.
        Fragment oldFragment = getFragmentManager().findFragmentByTag(
                fragment.getClass().getCanonicalName());
        if (oldFragment != null && oldFragment.isVisible()) {
            Log.d(TAG, "current frag is same");
            return;
        }
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_view, fragment,
                fragment.getClass().getCanonicalName());
        ft.setTransition(transitionStyle);
        if (addToBack) {
            ft.addToBackStack(null);
        }
        ft.commitAllowingStateLoss();
    }

    /**
     * Returns the fragment only while it is visible; a hidden or absent one gives null.
     */
    protected Fragment getFragment(String tag) {
        Fragment fragment = getFragmentManager().findFragmentByTag(tag);
        if (fragment != null && fragment.isVisible()) {
            return fragment;
        }
        return null;
    }

    protected void clearTimeoutEvent() {
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * When the timeout fires, the failure page replaces the loading fragment and, being a switch,
     * clears any remaining callbacks.
     */
    protected void setTimeoutEvent() {
        mHandler.removeCallbacks(null);
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                String timeOutFailure = getString(R.string.timeout_error);
                showFailurePage(timeOutFailure);
            }
        }, LOADING_TIMEOUT);
    }

    protected void onDestroy() {
        super.onDestroy();
        clearTimeoutEvent();
    }
}
