/*
 * Confirmation screen for a payment. It fills the pay-info line from the PAY_AMOUNT,
 * BALANCE_AMOUNT and RECHARGE_AMOUNT arguments, choosing one of three HTML-formatted strings.
 * Unless ONLY_RECHARGE is set, it also shows order details with the product name and period id.
 * When its view is destroyed it dismisses the host BaseActivity's loading dialog.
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
 * 支付宝页面
 * 
 */
public class MiOneConfirmAlipayFragment extends BasePayFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mi_one_confirm_alipay_fragment, container, false);

        String balanceAmount = getArguments().getString("BALANCE_AMOUNT");
        String rechageAmount = getArguments().getString("RECHARGE_AMOUNT");
        String amount = getArguments().getString("PAY_AMOUNT");
        boolean onlyRecharge = getArguments().getBoolean("ONLY_RECHARGE");

        TextView payInfoTV = (TextView) view.findViewById(R.id.pay_info);
        payInfoTV.setText(Html.fromHtml(getString(R.string.mi_one_qr_pay_amount_4, rechageAmount)));

        // Three cases: recharge only shows just the recharge amount; a balance of exactly "0.00"
        // shows the amount and the recharge; any other balance, e.g. "5.00", shows amount, balance
        // and recharge. The balance test compares text, so "0" or "0.0" fall into the last case.
        if (onlyRecharge) {
            payInfoTV.setText(Html.fromHtml(getString(R.string.mi_one_qr_pay_amount_4, rechageAmount)));
        } else if ("0.00".equalsIgnoreCase(balanceAmount)) {
            payInfoTV.setText(Html.fromHtml(getString(R.string.mi_one_qr_pay_amount_5, amount, rechageAmount)));
        } else {
            payInfoTV.setText(Html.fromHtml(getString(R.string.mi_one_qr_pay_amount_6, amount, balanceAmount, rechageAmount)));
        }

        // The order line and its divider are shown only for purchases, not for a pure recharge.
        if (!onlyRecharge) {
            TextView orderInfo = (TextView) view.findViewById(R.id.order_info);
            View line = view.findViewById(R.id.order_info_line);
            orderInfo.setVisibility(View.VISIBLE);
            line.setVisibility(View.VISIBLE);

            String name = getArguments().getString("PRODUCT_NAME");
            String periodId = getArguments().getString("PERIOD_ID");
            orderInfo.setText(getString(R.string.mi_one_pay_confirm_info_2, name, periodId));
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The host must be a BaseActivity; its loading dialog is dismissed whenever this screen's
        // view goes away.
        BaseActivity activity = (BaseActivity) getActivity();
        activity.dismissLoadingDialog();
    }


}
