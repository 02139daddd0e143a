/*
 * Confirms payment for an order. The screen shows the order, the amount and an optional address
 * from the fragment arguments, and on OK it starts one of two payment flows chosen by IS_REAL. The
 * real path pays through Alipay with the uid and order id. The virtual path opens a session for
 * the device account and pays through MiBiPay with the charge fee, process id and target id. The
 * MyPay that was started is kept in mPay so onDestroyView can clean it up. Each flow reports back
 * through its own OnPayListener, which either shows an error dialog or sets RESULT_OK and finishes
 * the host; the real path opens PayDoneActivity first.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.App;
import com.xiaomi.mitv.shop2.BaseActivity;
import com.xiaomi.mitv.shop2.PayDoneActivity;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.account.MiTVAccount;
import com.xiaomi.mitv.shop2.model.Alipay;
import com.xiaomi.mitv.shop2.model.MiBiPay;
import com.xiaomi.mitv.shop2.model.MyPay;
import com.xiaomi.mitv.shop2.model.OnPayListener;
import com.xiaomi.mitv.shop2.util.Util;
import com.xiaomi.xmsf.payment.model.Session;

public class AlipayVirtualConfirmPayFragment extends BasePayFragment {
    private static final String TAG = "ConfirmPayFragment";
    /**
     * Kept as a field because AlipayListener appends it to error text and passes it to
     * PayDoneActivity.
     */
    private String orderId;
    /**
     * Null until OK is pressed, and replaced on each press. Only the last payment started is
     * cleaned in onDestroyView.
     */
    private MyPay mPay;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.alipay_virtual_confirm_pay_activity, container, false);
        Log.i(TAG, "getArguments().getString(Config.STATICS_KEY): "
                + getArguments().getString("STATICS"));
        final String uid = getArguments().getString("UID");
        orderId = getArguments().getString("ORDER_ID");
        final boolean isReal = getArguments().getBoolean("IS_REAL");

        String payInfo = getArguments().getString("PAY_INFO_KEY");
        getArguments().getString("ALIPAY_NAME_KEY");
        String amount = getArguments().getString("AMOUNT_KEY");

        String address = getArguments().getString("ADDRESS_INFO_KEY");
        TextView orderInfo = (TextView) view.findViewById(R.id.order_info);
        // With no address, the shorter format takes payInfo and orderId. Otherwise the address is
        // added as a third value.
        if (TextUtils.isEmpty(address)) {
            orderInfo.setText(getString(R.string.name_and_order_info,
                    payInfo, orderId));
        } else {
            orderInfo.setText(getString(R.string.name_and_order_info_address,
                    payInfo, orderId, address));
        }

        TextView payInfoTV = (TextView) view.findViewById(R.id.pay_info);
        // Html.fromHtml renders any markup in the amount resource string, so the amount can be
        // styled from the resource.
        payInfoTV.setText(Html.fromHtml(getString(R.string.alipay_name_and_amount,
                amount)));

        View tipsView = view.findViewById(R.id.alipay_tips);
        if (!getArguments().getBoolean("IS_REAL")) {
            tipsView.setVisibility(View.GONE);
        }

        Button okButton = (Button) view.findViewById(R.id.btn_ok);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((BaseActivity) getActivity()).showLoadingDialog();
                // isReal is captured from onCreateView. The virtual-only arguments (fee, process
                // id, target id) are read only when that branch runs.
                if (isReal) {
                    doPayForReal(uid, orderId);
                } else {
                    String chargeFee = getArguments().getString("AMOUNT_VIRTUAL_KEY");
                    String pid = getArguments().getString("PROCESS_ID_KEY");
                    String targetId = getArguments().getString("TARGET_ID_KEY");
                    doPayForVirtual(uid, chargeFee, pid, targetId);
                }
            }
        });

        Button cancelButton = (Button) view.findViewById(R.id.btn_cancel);
        // Focus starts on cancel, so the confirm key does not start a payment by default.
        cancelButton.requestFocus();
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Logs the cancel with the STATICS tag. The activity then finishes without calling
                // setResult, so the caller gets the default RESULT_CANCELED.
                App.getInstance().STATISTIC.logEvent(1617, 18,
                        0, getArguments().getString("STATICS"));
                getActivity().finish();
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((BaseActivity) getActivity()).dismissLoadingDialog();
        // mPay is null if OK was never pressed, so there is nothing to clean.
        if (mPay != null) {
            mPay.clean();
        }
    }

    private void doPayForReal(String uid, String orderId) {
        mPay = new Alipay(uid, orderId, getActivity(), new AlipayListener());
        mPay.pay();
    }

    private void doPayForVirtual(String uid, String chargeFee, String pid,
            String targetId) {
        Log.i(TAG, String.format(
                "doPayForVirtual: uid(%s) chargeFee(%s), pid(%s) targetId(%s)",
                uid, chargeFee, pid, targetId));

        MiTVAccount account = new MiTVAccount(App.getInstance()
                .getApplicationContext());
        // The payment session is built from the account that MiTVAccount reads through the
        // application context.
        Session session = Session.newSession(account.getAccount());

        mPay = new MiBiPay(App.getInstance().getApplicationContext(), session,
                uid, chargeFee, pid, targetId, new MyMibiPayListener());
        mPay.pay();
    }

    /**
     * True only while the fragment is attached and its activity is not finishing. Payment results
     * can arrive after the user has left the screen.
     */
    private boolean isActivityValid() {
        return getActivity() != null && !getActivity().isFinishing();
    }

    private void showErrorMessage(final String msg) {
        Log.i(TAG, "showErrorMessage: " + msg);

        // The failure event is logged only while the activity is valid. Validity is checked again
        // inside the Runnable, because the activity can finish before the Runnable runs on the UI
        // thread.
        if (isActivityValid()) {
            App.getInstance().STATISTIC
                    .logEvent(1617,
                            15, 0,
                            getArguments().getString("STATICS"));
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (isActivityValid()) {
                        ((BaseActivity) getActivity()).dismissLoadingDialog();
                        Util.showDialog(msg, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                            }
                        }, null, null, getActivity());
                    }
                }
            });
        }
    }

    /**
     * Handles virtual payment results. An error goes straight to the dialog. Success logs an event
     * and returns RESULT_OK without opening PayDoneActivity, and it does not dismiss the loading
     * dialog itself.
     */
    class MyMibiPayListener implements OnPayListener {

        @Override
        public void onError(String errorMsg) {
            showErrorMessage(errorMsg);
        }

        @Override
        public void onSuccess() {
            // The success event is logged whether or not the activity is still valid; only
            // setResult and finish are guarded.
            App.getInstance().STATISTIC
                    .logEvent(1617,
                            14, 0,
                            getArguments().getString("STATICS"));
            if (isActivityValid()) {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        }

    }

    class AlipayListener implements OnPayListener {

        @Override
        public void onError(String errorMsg) {
            // An error message gets the goto_xiaomi text, formatted with the order id, appended
            // directly after it. An error "X" therefore becomes "X" followed by that formatted
            // line.
            errorMsg += getString(R.string.goto_xiaomi, orderId);
            showErrorMessage(errorMsg);
        }

        @Override
        public void onSuccess() {
            // The Runnable runs on the UI thread. PayDoneActivity is started before finish, so the
            // new screen opens as this activity closes with RESULT_OK.
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ((BaseActivity) getActivity()).dismissLoadingDialog();

                    Intent in = new Intent();
                    in.setClass(getActivity(), PayDoneActivity.class);
                    in.putExtra("STATICS", getArguments().getString("STATICS"));
                    in.putExtra("ORDER_ID", orderId);
                    startActivity(in);

                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }
            });
        }
    }
}
