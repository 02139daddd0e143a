/*
 * Confirmation screen showing the product name, period id and pay amount from the arguments as
 * order info, and the pay amount against the balance as an HTML-formatted line. Its onDestroyView
 * dismisses the host's loading dialog, so the host must be a BaseActivity.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.BaseActivity;
import com.xiaomi.mitv.shop2.R;

/**
 * 确认付款页面
 *
 */
public class MiOneConfirmPayFragment extends BasePayFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mi_one_confirm_pay_fragment, container, false);
        // Amounts are read as ready-made strings and placed into the format strings unchanged; a
        // missing key yields null.
        String payAmount = getArguments().getString("PAY_AMOUNT");
        String balanceAmount = getArguments().getString("BALANCE_AMOUNT");

        String name = getArguments().getString("PRODUCT_NAME");
        String periodId = getArguments().getString("PERIOD_ID");

        TextView orderInfo = (TextView) view.findViewById(R.id.order_info);
        orderInfo.setText(getString(R.string.mi_one_pay_confirm_info, name, periodId, payAmount));

        TextView payInfoTV = (TextView) view.findViewById(R.id.pay_info);
        payInfoTV.setText(Html.fromHtml(getString(R.string.mi_one_pay_amount, payAmount, balanceAmount)));

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        BaseActivity activity = (BaseActivity) getActivity();
        activity.dismissLoadingDialog();
    }


}
