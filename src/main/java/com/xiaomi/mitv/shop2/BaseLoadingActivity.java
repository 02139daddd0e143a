package com.xiaomi.mitv.shop2;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.mitv.shop2.fragment.LoadingFailureFragment;
import com.xiaomi.mitv.shop2.fragment.LoadingFragment;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;

import java.util.HashMap;

/**
 * Base for screens made of fragments. The screen starts on a loading page (LoadingFragment with
 * getLoadingMessage()) with a loading timeout; its pages, the loading page and the failure page
 * (LoadingFailureFragment with getFailureMessage()) replace each other in android.R.id.content,
 * each tagged with its class's canonical name.
 */
public class BaseLoadingActivity extends BaseActivity {

    private static final String TAG = BaseLoadingActivity.class.getCanonicalName();

    /**
     * Thirty seconds, in milliseconds.
     */
    private static final int LOADING_TIMEOUT = 30 * 1000;

    protected Handler mHandler = new Handler();

    private String mFailureMessage;

    private Fragment mCurrentFragment;

    private final Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "loading timeout");
            showFailurePage();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startLoading();
    }

    public void setFailureMessage(String message) {
        mFailureMessage = message;
    }

    /**
     * The message last given to setFailureMessage, or the general error text when none was given.
     */
    protected String getFailureMessage() {
        if (TextUtils.isEmpty(mFailureMessage)) {
            return getString(R.string.home_abort_error);
        }
        return mFailureMessage;
    }

    /**
     * Text under the loading animation; null shows none.
     */
    protected String getLoadingMessage() {
        return null;
    }

    /**
     * Shows the loading page and (re)starts the loading timeout.
     */
    protected void startLoading() {
        Log.i(TAG, "startLoading");
        setTimeoutEvent();
        Fragment fragment = new LoadingFragment();
        Bundle bundle = new Bundle();
        String message = getLoadingMessage();
        if (message != null) {
            bundle.putString("message", message);
        }
        fragment.setArguments(bundle);
        switchFragment(fragment, false);
    }

    protected void showFailurePage() {
        Log.d(TAG, "showFailurePage");
        String message = getFailureMessage();
        HashMap<String, String> switchHashMap = new HashMap<String, String>();
        switchHashMap.put("error", this.getClass().getSimpleName() + ":" + message);
        MyMiStatInterface.recordCountEvent("ERROR_STAT", "ERROR", switchHashMap);
        Fragment fragment = new LoadingFailureFragment();
        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        fragment.setArguments(bundle);
        switchFragment(fragment, false);
    }

    /**
     * Shows the failure page if the loading has not been replaced by another page within
     * LOADING_TIMEOUT. A timeout set earlier is dropped first.
     */
    public void setTimeoutEvent() {
        mHandler.removeCallbacks(mTimeoutRunnable);
        mHandler.postDelayed(mTimeoutRunnable, LOADING_TIMEOUT);
    }

    public void clearTimeoutEvent() {
        mHandler.removeCallbacks(mTimeoutRunnable);
    }

    public void switchFragment(Fragment fragment) {
        switchFragment(fragment, false);
    }

    protected void switchFragment(Fragment fragment, boolean addToBack) {
        switchFragment(fragment, addToBack, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    }

    /**
     * Any page other than the loading page ends the loading timeout; other work posted to
     * mHandler (a page a reply posted just before) still runs. Nothing is switched while the
     * activity is finishing.
     */
    protected void switchFragment(Fragment fragment, boolean addToBack, int transitionStyle) {
        if (!(fragment instanceof LoadingFragment)) {
            mHandler.removeCallbacks(mTimeoutRunnable);
        }
        if (isFinishing()) {
            return;
        }
        mCurrentFragment = fragment;
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(android.R.id.content, fragment, fragment.getClass().getCanonicalName());
        ft.setTransition(transitionStyle);
        if (addToBack) {
            ft.addToBackStack(null);
        }
        // Allows state loss because request callbacks may switch pages after onSaveInstanceState.
        ft.commitAllowingStateLoss();
    }

    /**
     * The fragment with this tag (a canonical class name), only while it is visible.
     */
    protected Fragment getFragment(String tag) {
        Fragment fragment = getFragmentManager().findFragmentByTag(tag);
        if (fragment != null && fragment.isVisible()) {
            return fragment;
        }
        return null;
    }

    /**
     * The fragment last switched in.
     */
    protected Fragment getCurrentFragment() {
        return mCurrentFragment;
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
