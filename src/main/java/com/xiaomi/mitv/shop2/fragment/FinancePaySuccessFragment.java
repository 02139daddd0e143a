/*
 * Shows a fixed pay-success screen inflated from a layout, with no data and no interaction. The
 * lifecycle overrides only log onCreateView, onStop and onDestroy, and otherwise keep the
 * framework behaviour.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.mitv.shop2.R;

/**
 * 支付成功界面
 */
public class FinancePaySuccessFragment extends Fragment{
    private static final String TAG = "PaySuccessFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView");
        View v = null;
        v = inflater.inflate(R.layout.finance_pay_done_fragment, container, false);
        return v;
    }

    @Override
    public void onStop() {
        Log.v(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");
        super.onDestroy();
    }
}
