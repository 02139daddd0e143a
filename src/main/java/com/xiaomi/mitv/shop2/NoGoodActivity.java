/*
 * Shows a screen holding only a LoadingFailureFragment, which receives its message string through
 * the arguments Bundle under the key "message".
 */
package com.xiaomi.mitv.shop2;

import android.app.FragmentTransaction;
import android.os.Bundle;

import com.xiaomi.mitv.shop2.fragment.LoadingFailureFragment;

public class NoGoodActivity extends BaseActivity
{
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(2130903070);
        LoadingFailureFragment fragment = new LoadingFailureFragment();
        Bundle args = new Bundle();
        args.putString("message", getString(2131230804));
        fragment.setArguments(args);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(2131361828, fragment, fragment.getClass().getCanonicalName());
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // commitAllowingStateLoss does not throw if the activity state was already saved, but this
        // change may then be lost on restore.
        transaction.commitAllowingStateLoss();
    }
}
