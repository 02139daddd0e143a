/*
 * Shows a payment error screen whose text comes from the "message" argument, shown empty when that
 * argument is absent.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.R;

public class AlipayErrorFragment extends BasePayFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.alipay_pay_error_activity, container, false);
        String msg = getArguments().getString("message", "");
        TextView failMessage = (TextView) view.findViewById(R.id.tv_fail_message);
        failMessage.setText(msg);
        return view;
    }
}
