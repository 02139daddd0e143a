package com.xiaomi.mitv.shop2;

import android.app.FragmentTransaction;
import android.os.Bundle;

import com.xiaomi.mitv.shop2.fragment.LoadingFailureFragment;

public class NoGoodActivity extends BaseActivity
{
    public void onCreate(Bundle paramBundle)
    {
        super.onCreate(paramBundle);
        setContentView(2130903070);
        LoadingFailureFragment localLoadingFailureFragment = new LoadingFailureFragment();
        Bundle localBundle = new Bundle();
        localBundle.putString("message", getString(2131230804));
        localLoadingFailureFragment.setArguments(localBundle);
        FragmentTransaction localFragmentTransaction = getFragmentManager().beginTransaction();
        localFragmentTransaction.replace(2131361828, localLoadingFailureFragment, localLoadingFailureFragment.getClass().getCanonicalName());
        localFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        localFragmentTransaction.commitAllowingStateLoss();
    }
}
