package com.xiaomi.mitv.shop2;

import android.app.Fragment;
import android.util.Log;

import java.util.ArrayList;

/**
 * A loading screen whose pages, shown with trySwitchFragment, are kept in a history: Back returns
 * to the page shown before, and on the first page calls beforeExit() instead of leaving.
 */
public class BackFragmentActivity extends BaseLoadingActivity {

    private static final String TAG = BackFragmentActivity.class.getCanonicalName();

    /**
     * Pages left by trySwitchFragment, the most recent last.
     */
    private final ArrayList<Fragment> mBackFragments = new ArrayList<Fragment>();

    /**
     * The page last shown by trySwitchFragment or by Back.
     */
    private Fragment mPage;

    /**
     * The instance of this class that is on screen or in the history, or else a new one, so a
     * page keeps its state when shown again.
     */
    public Fragment getFragment(Class<? extends Fragment> fragmentClass) {
        Fragment fragment = getFragmentManager().findFragmentByTag(fragmentClass.getCanonicalName());
        if (fragment == null) {
            for (Fragment back : mBackFragments) {
                if (back.getClass() == fragmentClass) {
                    fragment = back;
                }
            }
        }
        if (fragment == null) {
            try {
                fragment = fragmentClass.newInstance();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return fragment;
    }

    /**
     * Shows the page unless it is already on screen. The page on screen goes to the history when
     * it was itself shown by this method (a loading or failure page in between is not kept).
     */
    public void trySwitchFragment(Fragment fragment) {
        Fragment current = getCurrentFragment();
        if (current == fragment) {
            Log.d(TAG, "current frag is same");
            return;
        }
        mBackFragments.remove(fragment);
        if (current != null && current == mPage) {
            mBackFragments.remove(current);
            mBackFragments.add(current);
        }
        mPage = fragment;
        switchFragment(fragment, false);
    }

    @Override
    public void onBackPressed() {
        if (!mBackFragments.isEmpty()) {
            Fragment fragment = mBackFragments.remove(mBackFragments.size() - 1);
            mPage = fragment;
            switchFragment(fragment, false);
        } else {
            beforeExit();
        }
    }

    /**
     * Called when Back is pressed on the first page; leaves the screen unless overridden.
     */
    protected void beforeExit() {
        finish();
    }
}
