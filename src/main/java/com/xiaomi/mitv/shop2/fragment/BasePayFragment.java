/*
 * Records page-view statistics for every subclass, starting a page named after the concrete class
 * on resume and ending it on pause.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Fragment;

import com.xiaomi.mitv.shop2.util.MyMiStatInterface;

public abstract class BasePayFragment extends Fragment {

    @Override
    public void onResume() {
        super.onResume();
        MyMiStatInterface.recordPageStart(getActivity(), getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MyMiStatInterface.recordPageEnd();
    }

}
